/*
 * Port for UART, BLE and STREAM types: it builds the matching manager, takes an optional path from
 * the configuration, and connects through the manager. Sent data goes to the manager and is then
 * reported to the stream listener. Its settings store the port path and nest the manager's keys
 * under "port_uart".
 */
package com.jalrator.rfidlib.port.uart;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.ble.ManagerBLE;

/**
 * UART、BLE 和 STREAM 端口：连接 path 指定的设备文件
 */
public class PortUART extends PortBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PortUART";
    private final ManagerUART manager;
    private String path = null;

    public PortUART(Context context, EPortType type) {
        super(context);
        mType = type;
        // PORT_TYPE_UART gives the name "UART", used in the settings file name.
        mName = type.name().substring("PORT_TYPE_".length());
        // BLE gets ManagerBLE so received chunks are stripped of their prefix.
        manager = (type == EPortType.PORT_TYPE_BLE) ? new ManagerBLE(context) : new ManagerUART(context, type);
    }

    @Override
    public ManagerUART getManager() {
        return manager;
    }

    @Override
    public void config(ParaBuilder pb) {
        // Only path is read; other items are ignored.
        ParaItem pi = pb.get("path");
        if (pi != null)
            path = pi.getTextValue();
    }

    @Override
    public boolean connect() {
        // A configured path is stored in the manager and opened; otherwise the manager's own saved
        // path is used.
        return (path != null) ? manager.setPath(path) : manager.connect();
    }

    @Override
    public boolean disconnect() {
        return manager.disconnect();
    }

    @Override
    public boolean isConnected() {
        return manager.isConnect();
    }

    @Override
    public void sendData(byte[] data) {
        manager.writeData(data);
        // OnSended is reported after writeData returns, whether or not a file was open.
        if (mStream != null)
            mStream.OnSended(data);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        path = set.readWrite("path", path);
        // Manager keys end up as "port_uart.mSelectPath" and "port_uart.mSelectIndex" under the
        // current scope.
        set.push("port_uart");
        manager.OnSetupUpdate(set);
        set.pop();
    }
}
