/*
 * Shared base for readers: holds type, name, channel count, listeners, command set and parameters.
 * checkData drains a DataPipe of received bytes, asking frameLength how long the frame at the
 * front is and passing each full frame to onFrame; subclasses define both. getNextAntenna cycles
 * through the antennas enabled in set.antennas, and OnSetupUpdate loads or saves the channel count
 * and every parameter.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.rfid.IRfidEvent;

/**
 * 读写器：指令集、参数、应答解析
 */
public abstract class BaseReader implements ISettingEven {
    private final EReaderType type;
    private final String name;
    private int channels;
    /**
     * -1 makes the first getNextAntenna start its search at antenna 0.
     */
    private int antenna = -1;
    protected ITagEvent tagEvent;
    protected IRfidEvent event;
    /**
     * Starts as the base command set, which builds no commands until a subclass replaces it.
     */
    protected BaseCmd cmd;
    public BaseSet set = new BaseSet();
    /**
     * Battery level; this class only stores it.
     */
    public int battery = 0;

    protected BaseReader(ITagEvent tagEvent, int channels, EReaderType type, String name) {
        this.tagEvent = tagEvent;
        this.channels = channels;
        this.type = type;
        this.name = name;
        cmd = new BaseCmd(this);
    }

    public EReaderType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public IRfidEvent getEvent() {
        return event;
    }

    public void setEvent(IRfidEvent event) {
        this.event = event;
    }

    public BaseCmd getCmd() {
        return cmd;
    }

    public BaseSet getSet() {
        return set;
    }

    /**
     * 天线 i 是否启用
     */
    public boolean checkAntennas(int i) {
        // With antennas 0b101, antennas 0 and 2 are enabled and 1 is not.
        return ((set.antennas >> i) & 1) != 0;
    }

    /**
     * 轮流返回下一个启用的天线
     */
    public int getNextAntenna() {
        // Channels 4, antennas 0b1010, antenna -1: n=0 is off, n=1 is on, giving 1; the next call
        // gives 3, then 1 again.
        for (int i = 1; i <= channels; i++) {
            int n = (antenna + i) % channels;
            if (checkAntennas(n)) {
                antenna = n;
                break;
            }
        }
        // With no enabled antenna, or zero channels, the value stays unchanged and -1 is reported
        // as 0.
        return Math.max(antenna, 0);
    }

    /**
     * 从管道取出完整的应答并逐个处理，取到时返回 true；不能作为应答开头的字节被丢弃
     */
    public boolean checkData(DataPipe pipe) {
        boolean isFound = false;
        int len;
        // Loops until frameLength reports an incomplete frame, so one call handles every complete
        // frame already received.
        while ((len = frameLength(pipe)) != 0) {
            if (len < 0) {
                // Drops one byte at a time so parsing can resynchronise on the next possible frame
                // start.
                pipe.pipeOut(new byte[1]);
                continue;
            }
            byte[] frame = new byte[len];
            // The array is sized to the frame length, so exactly one frame is removed.
            pipe.pipeOut(frame);
            onFrame(frame);
            isFound = true;
        }
        return isFound;
    }

    /**
     * 管道头部应答的长度：0 为等待更多字节，-1 为头字节不能作为应答开头。
     * 没有应答格式的读写器丢弃收到的全部字节。
     */
    protected int frameLength(DataPipe pipe) {
        // Any byte is rejected, so checkData empties the pipe and returns false.
        return (pipe.size() > 0) ? -1 : 0;
    }

    /**
     * Called once per complete frame; this base ignores it.
     */
    protected void onFrame(byte[] frame) {
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        channels = s.readWrite("channels", channels);
        set.inventory_times = s.readWrite("inventory_times", set.inventory_times);
        set.scan_times = s.readWrite("scan_times", set.scan_times);
        set.sw_interval = s.readWrite("sw_interval", set.sw_interval);
        set.session_mode = s.readWrite("session_mode", set.session_mode);
        set.session_target = s.readWrite("session_target", set.session_target);
        set.session_onoff = s.readWrite("session_onoff", set.session_onoff);
        set.set_beeper = s.readWrite("set_beeper", set.set_beeper);
        set.set_mode = s.readWrite("set_mode", set.set_mode);
        set.set_power_save = s.readWrite("set_power_save", set.set_power_save);
        set.set_wifi_ssid = s.readWrite("set_wifi_ssid", set.set_wifi_ssid);
        set.set_wifi_pwd = s.readWrite("set_wifi_pwd", set.set_wifi_pwd);
        // The host bytes are kept as spaced hex text, so the default four zero bytes are stored as
        // "00 00 00 00".
        set.set_wifi_host = StringUtils.String2Array(s.readWrite("set_wifi_host", SDK.arrayToText(set.set_wifi_host)));
        set.antennas = s.readWrite("antennas", set.antennas);
    }
}
