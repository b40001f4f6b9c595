/*
 * Holds one tag's memory contents, read statistics and antenna data. Tags match by EPC only, and
 * memory banks print as plain hex without spaces. Static helpers pack an antenna number and a
 * 16-bit signal strength into one int and split it again.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.comm.SDK;

import java.util.Arrays;

/**
 * 一个标签
 */
public class TagItem {
    public byte[] epc;
    public byte[] tid;
    public byte[] user;
    public byte[] rfu;
    public int pc;
    public int crc;
    public int ant;
    public int rssi;
    /**
     * A new tag counts as read once.
     */
    public int count = 1;
    public long time;
    // 天线和信号强度，见 makeAntRssi
    public int[] arrayAnt = new int[4];

    /**
     * 同一个 EPC
     */
    public boolean equal(TagItem e) {
        // Two items are the same tag when their EPC bytes match, whatever their other banks hold.
        return isMatchEpc(e.epc);
    }

    public boolean isMatchEpc(byte[] data) {
        // Arrays.equals treats two null arrays as equal, so items with no EPC all match each
        // other.
        return Arrays.equals(epc, data);
    }

    public boolean isMatchTid(byte[] data) {
        return Arrays.equals(tid, data);
    }

    private static String toText(byte[] data) {
        // Null gives "", and bytes 7B BE 01 give "7BBE01".
        return (data == null) ? "" : SDK.arrayToText(data).replace(" ", "");
    }

    public String getTextEpc() {
        return toText(epc);
    }

    public String getTextTidMsb() {
        return toText(tid);
    }

    public String getTextUsrMsb() {
        return toText(user);
    }

    /**
     * 天线号在高位，16 位信号强度在低位
     */
    public static int makeAntRssi(int ant, int rssi) {
        // ant 2 and rssi -60 give 0x0002FFC4; getAnt returns 2 but getRssi returns 65476, not -60.
        return (ant << 16) | (rssi & 0xffff);
    }

    public static int getAnt(int antRssi) {
        // The unsigned shift keeps a high antenna number from turning negative.
        return antRssi >>> 16;
    }

    public static int getRssi(int antRssi) {
        return antRssi & 0xffff;
    }
}
