/*
 * Shared state for a connection manager: its Context, listeners for events and data, and the
 * selected path and index. Subclasses open the device and pass bytes to mStream; setupUpdate loads
 * or saves their settings through OnSetupUpdate.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

/**
 * 端口管理：设备的连接和读写，收到的数据交给端口的数据流
 */
public abstract class ManagerBase implements ISettingEven {
    protected Context mContext;
    protected IPortEvent mEvent;
    protected IPortStream mStream;
    protected String mSelectPath;
    protected int mSelectIndex = 0;

    public void setEvent(IPortEvent event) {
        mEvent = event;
    }

    public void setStream(IPortStream stream) {
        mStream = stream;
    }

    /**
     * The settings file is keyed by the runtime class name, so ManagerBLE and ManagerUART keep
     * separate files.
     */
    public void setupUpdate(boolean write) {
        // Without a context nothing is read or written.
        if (mContext != null) {
            OnSetupUpdate(new SetupReadWrite(mContext, write, this.getClass().getName()));
        }
    }
}
