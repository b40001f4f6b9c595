/*
 * Formats bytes as uppercase two-digit hex separated by spaces; an empty array gives an empty
 * string.
 */
package com.jalrator.rfidlib.comm;

public class SDK {
    /**
     * 字节转十六进制文本，如 "7B BE 01"
     */
    public static String arrayToText(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
