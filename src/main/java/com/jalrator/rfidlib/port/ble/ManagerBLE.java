/*
 * Device-file connection for the BLE type: it behaves like ManagerUART but strips a two-byte
 * prefix from received chunks before they reach the stream.
 */
package com.jalrator.rfidlib.port.ble;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.uart.ManagerUART;

import java.util.Arrays;

/**
 * 蓝牙串口连接，收到的数据先去掉 7B BE 头
 */
public class ManagerBLE extends ManagerUART {

    public ManagerBLE(Context context) {
        super(context, EPortType.PORT_TYPE_BLE);
    }

    /**
     * 以 7B BE 开头的数据去掉这两个字节，其余原样返回
     */
    public static byte[] checkBmwDataStream(byte[] data) {
        // The check runs on each read chunk, so a prefix split across two reads is not removed.
        if (data.length >= 2 && data[0] == 0x7b && data[1] == (byte) 0xbe) {
            return Arrays.copyOfRange(data, 2, data.length);
        }
        return data;
    }

    @Override
    protected byte[] received(byte[] data) {
        return checkBmwDataStream(data);
    }
}
