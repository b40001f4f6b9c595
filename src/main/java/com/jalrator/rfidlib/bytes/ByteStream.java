/*
 * Builds a byte array by appending single bytes, 16-bit and 32-bit values high byte first, or
 * whole arrays, then copies out everything written so far.
 */
package com.jalrator.rfidlib.bytes;

import java.io.ByteArrayOutputStream;

/**
 * 字节流，按需增长，多字节值高位在前
 */
public class ByteStream {
    private final ByteArrayOutputStream out;

    public ByteStream(int size) {
        out = new ByteArrayOutputStream(size);
    }

    public void put(int b) {
        out.write(b);
    }

    public void putMsb(byte b) {
        out.write(b);
    }

    public void putMsb(short v) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so (short) 0x1234 becomes 12 then
        // 34.
        out.write(v >> 8);
        out.write(v);
    }

    public void putMsb(int v) {
        // 0x01020304 is written as 01 02 03 04; the sign bit of a negative value survives only in
        // the top byte.
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    public void putMsb(byte[] data) {
        out.write(data, 0, data.length);
    }

    public byte[] getData() {
        return out.toByteArray();
    }
}
