/*
 * Port contract over a connection manager: subclasses supply the manager and implement config,
 * connect, disconnect, isConnected and sendData. Listeners set on the port are forwarded to the
 * manager, so received bytes and events from the manager reach the same objects the port reports
 * to. Settings are stored per port class and name.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.SetupReadWrite;

/**
 * 端口：持有自己的 ManagerBase，事件和数据流同时交给它
 */
public abstract class PortBase implements ISettingEven {
    protected Context mContext;
    protected EPortType mType;
    protected String mName;
    protected IPortStream mStream;
    protected IPortEvent mEvent;

    public PortBase(Context context) {
        mContext = context;
    }

    public void setEvent(IPortEvent e) {
        // Forwarding keeps the port and its manager reporting to one listener; a port without a
        // manager keeps it only locally.
        mEvent = e;
        if (getManager() != null)
            getManager().setEvent(e);
    }

    public void setStream(IPortStream s) {
        // The manager calls OnReceive on this stream while the port itself calls OnSended.
        mStream = s;
        if (getManager() != null)
            getManager().setStream(s);
    }

    public abstract ManagerBase getManager();

    public abstract void config(ParaBuilder pb);

    public abstract boolean connect();

    public abstract boolean disconnect();

    public abstract boolean isConnected();

    public abstract void sendData(byte[] data);

    /**
     * 配置保存在类名加 mName 下
     */
    public void setupUpdate(boolean write) {
        if (mContext != null) {
            OnSetupUpdate(new SetupReadWrite(mContext, write, this.getClass().getName() + mName));
        }
    }
}
