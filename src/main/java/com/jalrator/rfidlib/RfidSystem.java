/*
 * Pairs one RFID reader with one port and drives it. The constructors choose reader type, channel
 * count and port type, build an RfidManager and a PortManager, connect the port and hand it to the
 * RfidManager. start, stop, pause and resume control a polling loop on a Handler; each tick queues
 * an init, inventory or antenna-switch command and then schedules the next tick at a rate taken
 * from the reader's settings. The portWrite methods validate raw commands and queue them, and
 * settings are stored under one key each for the RfidManager and the PortManager.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;

import java.util.List;

public class RfidSystem implements ISettingEven {
    private static final boolean DEBUG = false;
    private static final String TAG = "RfidSystem";

    /**
     * Appended to the class name to form the settings storage name; no code here changes it from
     * TAG.
     */
    private String name = TAG;
    private PortManager portManager;
    private RfidManager rfidManager;
    /**
     * Tick counter for the polling loop; its value modulo 8 decides between inventory and antenna
     * switch.
     */
    private int antennaDelay = 0;

    /**
     * Read by each inventory tick; while it is true the tick returns without rescheduling, so the
     * loop stops.
     */
    private boolean isPause = false;
    /**
     * False until the first tick sends reset and init; setInit(false) makes the next tick send
     * them again.
     */
    private boolean isInit = false;

    public boolean getInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public PortManager getPortManager() {
        return portManager;
    }

    public RfidManager getRfidManager() {
        return rfidManager;
    }

    public RfidSystem(Context context, EDeviceType type, IRfidEvent rfidEvent) {
        EReaderType USE_RFID_READER;
        int USE_RFID_CHANNELS = 1;
        EPortType USE_RFID_PORT;

        // Each device type maps to a port type, reader type and channel count; for example
        // DEV_TYPE_R8 gives UART, R2000 and 8 channels, and any unlisted type falls to BLE with
        // M100 and 1 channel.
        switch (type) {
            case DEV_TYPE_H3:
                USE_RFID_PORT = EPortType.PORT_TYPE_BLE;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                break;
            case DEV_TYPE_T1:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_M100;
                break;
            case DEV_TYPE_H5:
                USE_RFID_PORT = EPortType.PORT_TYPE_STREAM;
                USE_RFID_READER = EReaderType.READER_TYPE_M100;
                break;
            case DEV_TYPE_H6:
            case DEV_TYPE_H8:
            case DEV_TYPE_H9:
            case DEV_TYPE_H10:
            case DEV_TYPE_R1:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                break;
            case DEV_TYPE_R4:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_CHANNELS = 4;
                break;
            case DEV_TYPE_R8:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_CHANNELS = 8;
                break;
            case DEV_TYPE_R16:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_CHANNELS = 16;
                break;
            case DEV_TYPE_J4:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_J2000;
                USE_RFID_CHANNELS = 4;
                break;
            case DEV_TYPE_J8:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_J2000;
                USE_RFID_CHANNELS = 8;
                break;
            case DEV_TYPE_J16:
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_READER = EReaderType.READER_TYPE_J2000;
                USE_RFID_CHANNELS = 16;
                break;
            case DEV_TYPE_D1:
            case DEV_TYPE_D2:
                USE_RFID_READER = EReaderType.READER_TYPE_R2000;
                USE_RFID_PORT = EPortType.PORT_TYPE_UART;
                USE_RFID_CHANNELS = 4;
                break;
            default:
                USE_RFID_PORT = EPortType.PORT_TYPE_BLE;
                USE_RFID_READER = EReaderType.READER_TYPE_M100;
                break;
        }

        rfidManager = new RfidManager(context, USE_RFID_READER, USE_RFID_CHANNELS);
        portManager = new PortManager(context, USE_RFID_PORT);

        BaseReader reader = rfidManager.getReader();
        // The same channel count goes to both the RfidManager and the reader, which uses it when
        // cycling antennas.
        reader.setChannels(USE_RFID_CHANNELS);
        reader.setEvent(rfidEvent);
        PortBase port = portManager.getPort();
        // The port is connected before it is handed to the RfidManager.
        port.connect();
        rfidManager.setPort(port);
    }

    public RfidSystem(Context context, EReaderType readerType, EPortType portType, int channel, IRfidEvent rfidEvent) {
        rfidManager = new RfidManager(context, readerType, channel);
        portManager = new PortManager(context, portType);
        BaseReader reader = rfidManager.getReader();
        reader.setChannels(channel);
        reader.setEvent(rfidEvent);
        PortBase port = portManager.getPort();
        port.connect();
        rfidManager.setPort(port);
    }

    /**
     * Builds reader and port by name; unlike the other constructors it does not call setChannels,
     * and the port listener is registered on both the PortManager and the port itself.
     */
    public RfidSystem(Context context, String readerName, String portName, IRfidEvent rfidEvent, IPortEvent portEvent) {
        rfidManager = new RfidManager(context, readerName);
        portManager = new PortManager(context, portName);
        BaseReader reader = rfidManager.getReader();
        reader.setEvent(rfidEvent);
        portManager.setPortEvent(portEvent);
        PortBase port = portManager.getPort();
        port.setEvent(portEvent);
        port.connect();
        rfidManager.setPort(port);
    }

    public void portWrite(byte[] array) {
        // Null or empty arrays are ignored; only this variant logs the reason to stderr.
        if (array == null) {
            System.err.println("array is null");
            return;
        }
        if (array.length == 0) {
            System.err.println("array len is 0");
            return;
        }
        rfidManager.putCmd(array);
    }

    public void portWrite(List<byte[]> list) {
        if (list == null) {
            return;
        }
        if (list.size() == 0) {
            return;
        }
        // Each element is queued in list order; elements are not checked for null or empty.
        for (byte[] e : list) {
            rfidManager.putCmd(e);
        }
    }

    public void portWrite(byte[] array, boolean isWait) {
        if (array == null) {
            return;
        }
        if (array.length == 0) {
            return;
        }
        // The wait flag is passed unchanged to putCmd.
        rfidManager.putCmd(array, isWait);
    }

    public void portWrite(byte[] array, int waitTime) {
        if (array == null) {
            return;
        }
        if (array.length == 0) {
            return;
        }
        rfidManager.putCmd(array, waitTime);
    }

    public void portWriteText(String text) {
        if (text == null) {
            return;
        }
        if (text.isEmpty()) {
            return;
        }
        // The text is converted by StringUtils.String2Array before it is queued.
        rfidManager.putCmd(StringUtils.String2Array(text));
    }

    public void portWriteText(String text, int waitTime) {
        if (text == null) {
            return;
        }
        if (text.isEmpty()) {
            return;
        }
        rfidManager.putCmd(StringUtils.String2Array(text), waitTime);
    }

    /**
     * Message codes for the polling loop: one for an inventory tick and one that repeats every
     * second and triggers a tick.
     */
    private final int MSG_CMD_INVENTORY = 1000;
    private final int MSG_CMD_TIMEOUT = 2000;
    private final Handler handler = new Handler() {
        public void handleMessage(Handler.Message msg) {
            switch (msg.what) {
                case MSG_CMD_INVENTORY: {
                    // Returning here skips the reschedule below, so only resume restarts the loop.
                    if (isPause)
                        return;
                    BaseReader reader = rfidManager.getReader();
                    BaseCmd cmd = reader.getCmd();
                    reader.getSet().checkData();
                    // The first tick after construction or setInit(false) sends reset and init
                    // instead of an inventory; inventory starts on the following tick.
                    if (!isInit) {
                        isInit = true;
                        portWrite(cmd.rfid_reset());
                        portWrite(cmd.rfid_init());
                    } else if (rfidManager.isRunning) {
                        // every 8th tick switches the antenna instead of inventorying
                        if ((antennaDelay++ % 8) != 0) {
                            portWrite(cmd.rfid_inventory(reader.getSet().inventory_times));
                        } else {
                            if (reader.getChannels() > 1) {
                                int n = reader.getNextAntenna();
                                portWrite(cmd.rfid_set_antenna(n));
                            }
                        }
                    }
                    // Clearing first leaves exactly one pending tick even if start or resume also
                    // queued one.
                    removeMessages(MSG_CMD_INVENTORY);
                    if (reader.getSet().scan_times >= 1) {
                        // The period is 1000 / scan_times ms in integer division, so scan_times 10
                        // gives 100 ms and values above 1000 give 0, which makes the tick due on
                        // the next pass.
                        int v = 1000 / reader.getSet().scan_times;
                        sendEmptyMessageDelayed(MSG_CMD_INVENTORY, v);
                    } else {
                        // A scan_times below 1 falls back to 20 ms, about 50 ticks per second.
                        sendEmptyMessageDelayed(MSG_CMD_INVENTORY, 1000 / 50);
                    }
                }
                break;
                case MSG_CMD_TIMEOUT:
                    sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
                    // Reschedules itself first, so it keeps firing every second and triggers an
                    // immediate tick each time.
                    sendEmptyMessage(MSG_CMD_INVENTORY);
                    break;
            }
        }
    };

    public void start() {
        // isRunning is set before the first tick is posted, so that tick already takes the
        // inventory branch once init is done.
        rfidManager.isRunning = true;
        handler.sendEmptyMessage(MSG_CMD_INVENTORY);
    }

    public void stop() {
        // Pending ticks are removed and queued commands cleared before rfid_stop is queued, so the
        // stop command is not held behind leftover inventory commands.
        handler.removeMessages(MSG_CMD_INVENTORY);
        rfidManager.isRunning = false;
        rfidManager.cleanCmd();
        BaseReader reader = rfidManager.getReader();
        BaseCmd cmd = reader.getCmd();
        rfidManager.putCmd(cmd.rfid_stop());
    }

    public synchronized void pause() {
        this.isPause = true;
        // Clears queued commands at once; the loop itself ends when the next tick sees isPause.
        rfidManager.cleanCmd();
    }

    public synchronized void resume() {
        this.isPause = false;
        // Posts a tick to restart the loop; that tick removes any duplicate still pending.
        handler.sendEmptyMessage(MSG_CMD_INVENTORY);
    }

    public void setupUpdate(Context context, boolean write) {
        SetupReadWrite srw = new SetupReadWrite(context, write, getClass().getName() + name);
        srw.readWrite("rfidSystem", this);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        // Each manager writes inside its own key, and every push is paired with a pop so the next
        // key starts at this level.
        set.push("rfidManager");
        rfidManager.OnSetupUpdate(set);
        set.pop();
        set.push("portManager");
        portManager.OnSetupUpdate(set);
        set.pop();
    }
}
