/*
 * Listener for a configuration packet: its type, offset and data bytes.
 */
package com.jalrator.rfidlib.rfid;

/**
 * 配置数据包事件
 */
public interface IConfigEvent {
    void OnConfigEvent(RfidConfig config, byte type, byte offset, byte[] data);
}
