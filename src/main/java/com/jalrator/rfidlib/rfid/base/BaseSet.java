/*
 * Reader parameters with their defaults; checkData clamps the integers that must fit command
 * fields and replaces null strings and host bytes with empty defaults.
 */
package com.jalrator.rfidlib.rfid.base;

/**
 * 读写器参数
 */
public class BaseSet {
    public int inventory_times = 1;
    public int scan_times = 10;
    public int sw_interval = 0;
    public int session_mode = 0;
    public int session_target = 0;
    public boolean session_onoff = false;
    public int set_beeper = 0;
    public int set_mode = 0;
    public boolean set_power_save = false;
    public String set_wifi_ssid = "";
    public String set_wifi_pwd = "";
    public byte[] set_wifi_host = new byte[4];
    // 启用的天线，每位一个天线
    public int antennas = 0xffff;

    private static int limit(int v, int max) {
        // limit(300, 0xff) gives 255 and limit(-1, 0xff) gives 0.
        return Math.max(0, Math.min(v, max));
    }

    /**
     * 把各参数限制在指令字节的范围内
     */
    public void checkData() {
        // scan_times, antennas and the boolean flags are left as they are.
        inventory_times = limit(inventory_times, 0xff);
        sw_interval = limit(sw_interval, 0xff);
        session_mode = limit(session_mode, 3);
        session_target = limit(session_target, 1);
        set_beeper = limit(set_beeper, 0xff);
        set_mode = limit(set_mode, 0xff);
        if (set_wifi_ssid == null) set_wifi_ssid = "";
        if (set_wifi_pwd == null) set_wifi_pwd = "";
        // A missing host becomes four zero bytes, the same as the default.
        if (set_wifi_host == null) set_wifi_host = new byte[4];
    }
}
