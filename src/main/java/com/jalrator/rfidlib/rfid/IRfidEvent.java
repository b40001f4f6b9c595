/*
 * Listener for a reader's responses: command, parameters and a result object.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.rfid.base.BaseReader;

/**
 * 读写器事件：标签列表的变化和读写器的应答
 */
public interface IRfidEvent {
    void OnRfidResponse(BaseReader reader, int type, int cmd, byte[] param, Object obj);
}
