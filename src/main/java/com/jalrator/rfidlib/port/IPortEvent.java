/*
 * Listener for port events such as a disconnect, with type, code and message.
 */
package com.jalrator.rfidlib.port;

/**
 * 端口事件，如连接断开
 */
public interface IPortEvent {
    void OnPortEvent(EPortType type, EPortEven even, int code, Object obj, String message);
}
