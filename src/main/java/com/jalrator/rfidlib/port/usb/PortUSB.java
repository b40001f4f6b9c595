/*
 * Exposes a USB HID reader as a port: it keeps vid, pid and index settings, and delegates
 * scanning, connecting and I/O to a ManagerUSB. That manager is built on the first connect from
 * the vid and pid current at that moment, together with the port's event and stream. Later
 * connects reuse it. Settings are persisted through SetupReadWrite under a key built from the
 * class name and mName, with the manager's own values nested in a "port_usb" scope.
 */
package com.jalrator.rfidlib.port.usb;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.PortBase;

public class PortUSB extends PortBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PortUSB";
    private ManagerUSB manager;
    /**
     * Defaults used until config or a setup load changes them; they only matter when the manager
     * is first created.
     */
    private int pid = 0x1234;
    private int vid = 0x5678;
    private int port = 0;
    private String sn = null;

    public PortUSB(Context context) {
        super(context);
        mType = EPortType.PORT_TYPE_USB;
        mName = "USB";
    }

    public String[] getDevices() {
        // Null before the first connect, because the manager does not exist yet.
        return manager != null ? manager.getDeviceList() : null;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public ManagerUSB getManager() {
        return manager;
    }

    /**
     * Takes effect only before the first connect, since the existing manager keeps the vid and pid
     * it was built with.
     */
    public void config(int vid, int pid) {
        this.pid = pid;
        this.vid = vid;
    }

    @Override
    public void config(ParaBuilder pb) {
        ParaItem pi = pb.get("pid");
        if (pi != null)
            pid = pi.getIntValue();
        pi = pb.get("vid");
        if (pi != null)
            vid = pi.getIntValue();
        pi = pb.get("index");
        if (pi != null)
            port = pi.getIntValue();
        pi = pb.get("sn");
        if (pi != null)
            sn = pi.getTextValue();
    }

    @Override
    public boolean connect() {
        if (manager == null) {
            // The event and stream are copied once here; setting them on the port later does not
            // reach an existing manager.
            manager = new ManagerUSB(mContext, vid, pid);
            manager.setEvent(mEvent);
            manager.setStream(mStream);
        }
        return manager.connect();
    }

    @Override
    public boolean disconnect() {

        // False when no manager exists yet; otherwise ManagerUSB.disconnect always raises the
        // disconnect event and returns true.
        return manager != null && manager.disconnect();
    }

    @Override
    public boolean isConnected() {

        return manager != null && manager.isConnect();
    }

    @Override
    public void sendData(byte[] data) {
        if (manager != null) {
            manager.writeData(data);
            // OnSended is reported as soon as the bytes are queued, before the write thread has
            // written them; with no manager, nothing is queued or reported.
            if (mStream != null)
                mStream.OnSended(data);
        }
    }

    @Override
    public void setEvent(IPortEvent e) {
        super.setEvent(e);
    }

    @Override
    public void setupUpdate(boolean write) {
        if (mContext != null) {
            // The setup key is the class name followed by mName, so with mName "USB" each PortUSB
            // shares one namespace.
            SetupReadWrite set = new SetupReadWrite(mContext, write, this.getClass().getName() + mName);
            OnSetupUpdate(set);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        pid = set.readWrite("pid", pid);
        vid = set.readWrite("vid", vid);
        port = set.readWrite("port", port);
        if (manager != null) {
            // The manager's selection is saved or loaded only once a manager exists, inside a
            // nested "port_usb" scope that push and pop bracket.
            set.push("port_usb");
            manager.OnSetupUpdate(set);
            set.pop();
        }
    }


    @Override
    public String toString() {
        return "PortUSB{" +
                "pid=" + pid +
                ",vid=" + vid +
                ",port=" + port +
                '}';
    }
}
