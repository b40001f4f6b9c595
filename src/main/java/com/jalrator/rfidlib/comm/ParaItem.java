/*
 * Holds one configuration value as text and converts it to an int on demand.
 */
package com.jalrator.rfidlib.comm;

/**
 * 配置文本中的一项 key=value
 */
public class ParaItem {
    private final String value;

    public ParaItem(String value) {
        this.value = value;
    }

    public String getTextValue() {
        return value;
    }

    /**
     * 十进制，或 "0x" 开头的十六进制
     */
    public int getIntValue() {
        if (value.startsWith("0x") || value.startsWith("0X")) {
            // "0x1F" gives 31; text that is not a number throws NumberFormatException, as does an
            // empty value.
            return Integer.parseInt(value.substring(2), 16);
        }
        return Integer.parseInt(value);
    }
}
