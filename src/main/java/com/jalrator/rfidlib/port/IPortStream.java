/*
 * Listener for raw bytes read from and written to a port.
 */
package com.jalrator.rfidlib.port;

/**
 * 端口数据流：收到的数据和已发送的数据
 */
public interface IPortStream {
    void OnReceive(byte[] data);

    void OnSended(byte[] data);
}
