/*
 * Groups several RfidSystem instances so they act as one source: tag lists from every system's
 * RfidManager are merged on demand, reader responses are forwarded to a single listener, and
 * settings are read or written for each system under an indexed key.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.port.uart.ManagerUART;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;

import java.util.ArrayList;

public class RfidMatrix implements IRfidEvent, ISettingEven {

    private ArrayList<RfidSystem> list = new ArrayList<>();
    /**
     * Listener that receives forwarded reader responses; while it is null they are dropped.
     */
    private IRfidEvent even;

    public void setEven(IRfidEvent e) {
        even = e;
    }

    /**
     * Registers this matrix as the manager's response listener, so that system's responses arrive
     * through OnRfidResponse.
     */
    public synchronized void add(RfidSystem a) {
        list.add(a);
        a.getRfidManager().setRfidEvent(this);
    }

    public synchronized void remove(RfidSystem a) {
        list.remove(a);
    }

    public synchronized void clear() {
        list.clear();
    }

    /**
     * Counts by building the full merged list, so its cost grows with the total tag count.
     */
    public int getTagSize() {
        return getTagList().size();
    }

    /**
     * Builds a new list on every call by concatenating each system's tags in the order the systems
     * were added; a tag seen by two systems appears twice.
     */
    public ArrayList<TagItem> getTagList() {
        ArrayList<TagItem> l = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            l.addAll(list.get(i).getRfidManager().getList());
        }
        return l;
    }

    @Override
    public void OnRfidResponse(BaseReader reader, int type, int cmd, byte[] param, Object obj) {
        if (even != null) {
            even.OnRfidResponse(reader, type, cmd, param, obj);
        }
    }

    /**
     * Sample setup: two systems built from explicit reader and port types, one with a BLE path and
     * one with a UART device path, then four built from device types.
     */
    private static void main(String[] argv) {
        RfidMatrix matrix = new RfidMatrix();
        IRfidEvent e = new IRfidEvent() {
            @Override
            public void OnRfidResponse(BaseReader reader, int type, int cmd, byte[] param, Object obj) {
            }
        };
        RfidSystem a1 = new RfidSystem(null, EReaderType.READER_TYPE_M100, EPortType.PORT_TYPE_BLE, 1, e);
        ManagerBLE man1 = a1.getPortManager().getBleManager();
        man1.setPath("9988o8888");
        matrix.add(a1);
        RfidSystem a2 = new RfidSystem(null, EReaderType.READER_TYPE_M100, EPortType.PORT_TYPE_UART, 1, e);
        ManagerUART man2 = a2.getPortManager().getUartManager();
        man2.setPath("/dev/ttyS4");
        matrix.add(a2);
        matrix.add(new RfidSystem(null, EDeviceType.DEV_TYPE_D2, e));
        matrix.add(new RfidSystem(null, EDeviceType.DEV_TYPE_D1, e));
        matrix.add(new RfidSystem(null, EDeviceType.DEV_TYPE_D2, e));
        matrix.add(new RfidSystem(null, EDeviceType.DEV_TYPE_H1, e));
    }

    public void setupUpdate(Context context, boolean write) {
        // The write flag and the class name are passed to SetupReadWrite, and this object is
        // handed over under the key "Matrix".
        SetupReadWrite set = new SetupReadWrite(context, write, getClass().getName());
        set.readWrite("Matrix", this);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        // Keys are "RfidSystem0", "RfidSystem1" and so on in list order, so reordering or removing
        // systems changes which stored settings each one gets.
        int i = 0;
        for (RfidSystem e : list) {
            set.push("RfidSystem" + i++);
            e.OnSetupUpdate(set);
            set.pop();
        }
    }
}
