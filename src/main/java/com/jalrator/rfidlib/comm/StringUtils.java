/*
 * Converts hex text to bytes and zero-padded byte arrays back to strings.
 */
package com.jalrator.rfidlib.comm;

import java.util.Arrays;

public class StringUtils {
    /**
     * 十六进制文本转字节，如 "A0 04 01 74 00"，空白被忽略
     */
    public static byte[] String2Array(String text) {
        String hex = text.replaceAll("\\s", "");
        // An odd digit count drops the last digit: "A0 0" becomes one byte A0. A non-hex pair
        // throws NumberFormatException.
        byte[] array = new byte[hex.length() / 2];
        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return array;
    }

    /**
     * 字节转文本，到第一个 0 为止（去掉补齐的 0）
     */
    public static String makeStringNoZero(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        // Bytes up to the first zero are decoded with the platform default charset; an array with
        // no zero is used whole.
        return new String(Arrays.copyOf(data, len));
    }
}
