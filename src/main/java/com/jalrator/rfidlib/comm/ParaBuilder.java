/*
 * Parses one configuration string into a head and a map of named items, read back by key.
 */
package com.jalrator.rfidlib.comm;

import java.util.HashMap;

/**
 * 配置文本：头，后跟逗号分隔的 key=value，如 "reader1,type=R2000,ch=4"、"UART,path=/dev/ttyS4"
 */
public class ParaBuilder {
    private final String head;
    private final HashMap<String, ParaItem> items = new HashMap<>();

    public ParaBuilder(String text) {
        String[] parts = text.split(",");
        head = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            // A part without "=" becomes a key with an empty value, and a repeated key keeps its
            // last value.
            items.put(kv[0].trim(), new ParaItem(kv.length > 1 ? kv[1].trim() : ""));
        }
    }

    public String getHead() {
        return head;
    }

    /**
     * Returns null for a key that was not given.
     */
    public ParaItem get(String key) {
        return items.get(key);
    }
}
