/*
 * Fixed-size byte FIFO shared between a producer that appends received bytes and a consumer that
 * peeks with getAt and removes from the front with pipeOut. Every method locks the pipe, so the
 * two sides may run on different threads. Overflow keeps the newest bytes.
 */
package com.jalrator.rfidlib.bytes;

/**
 * 字节管道：尾部写入，头部取出，线程安全。
 * 写满时丢弃最早的字节。
 */
public class DataPipe {
    private final byte[] buffer;
    private int count = 0;

    public DataPipe(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized int size() {
        return count;
    }

    /**
     * 超出已有数据时返回 0
     */
    public synchronized byte getAt(int i) {
        return (i >= 0 && i < count) ? buffer[i] : 0;
    }

    public synchronized void pipeIn(byte[] array, int offset, int len) {
        // An input longer than the whole buffer keeps only its last capacity bytes, and everything
        // already stored is dropped.
        if (len > buffer.length) {
            offset += len - buffer.length;
            len = buffer.length;
        }
        // Capacity 8, count 6, len 4: drop is 2, so the two oldest bytes are shifted out and count
        // becomes 4 before the copy.
        int drop = count + len - buffer.length;
        if (drop > 0) {
            System.arraycopy(buffer, drop, buffer, 0, count - drop);
            count -= drop;
        }
        System.arraycopy(array, offset, buffer, count, len);
        count += len;
    }

    /**
     * 从头部取出 out.length 个字节（不足时取出全部），返回取出的个数
     */
    public synchronized int pipeOut(byte[] out) {
        int n = Math.min(out.length, count);
        System.arraycopy(buffer, 0, out, 0, n);
        // Remaining bytes are moved to index 0, keeping the buffer's front at position 0 for
        // getAt.
        System.arraycopy(buffer, n, buffer, 0, count - n);
        count -= n;
        return n;
    }
}
