/*
 * Creates one port for a transport type, either from the enum or from a configuration string whose
 * head names the type. The string form configures the port after it is built; connecting is left
 * to the caller through getPort. Listener and settings calls are passed straight to the port.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.port.uart.ManagerUART;
import com.jalrator.rfidlib.port.uart.PortUART;
import com.jalrator.rfidlib.port.usb.PortUSB;

/**
 * 按类型创建端口：UART、BLE、STREAM 使用 PortUART，USB 使用 PortUSB
 */
public class PortManager implements ISettingEven {
    private final EPortType type;
    private final PortBase port;

    public PortManager(Context context, EPortType type) {
        this.type = type;
        // Every type other than USB, including BLE and STREAM, gets a PortUART.
        port = (type == EPortType.PORT_TYPE_USB) ? new PortUSB(context) : new PortUART(context, type);
    }

    /**
     * 头为端口类型 "BLE"、"UART"、"STREAM" 或 "USB"，其余各项交给端口，如 "UART,path=/dev/ttyS4"
     */
    public PortManager(Context context, String config) {
        this(context, new ParaBuilder(config));
    }

    private PortManager(Context context, ParaBuilder pb) {
        // The head is uppercased, so "uart" maps to PORT_TYPE_UART; an unknown head makes valueOf
        // throw IllegalArgumentException.
        this(context, EPortType.valueOf("PORT_TYPE_" + pb.getHead().toUpperCase()));
        // Runs after the port exists, so the port receives the remaining items such as path.
        port.config(pb);
    }

    public PortBase getPort() {
        return port;
    }

    public ManagerBLE getBleManager() {
        // Returns null for other types, so callers must check before using it.
        return (type == EPortType.PORT_TYPE_BLE) ? (ManagerBLE) port.getManager() : null;
    }

    public ManagerUART getUartManager() {
        // A STREAM port also gets null here even though its manager is a ManagerUART.
        return (type == EPortType.PORT_TYPE_UART) ? (ManagerUART) port.getManager() : null;
    }

    public void setPortEvent(IPortEvent e) {
        port.setEvent(e);
    }

    public void setPortStream(IPortStream s) {
        port.setStream(s);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        port.OnSetupUpdate(set);
    }
}
