/*
 * Unbounded first-in first-out queue of command byte arrays; each method locks the queue so
 * producers and a sender thread can share it.
 */
package com.jalrator.rfidlib.comm;

import java.util.LinkedList;

/**
 * 指令管道，线程安全的先进先出队列
 */
public class CmdsPipe {
    private final LinkedList<byte[]> list = new LinkedList<>();

    public synchronized void pipeIn(byte[] cmd) {
        list.addLast(cmd);
    }

    /**
     * Returns null when the queue is empty.
     */
    public synchronized byte[] pipeOut() {
        return list.pollFirst();
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    public synchronized int getSize() {
        return list.size();
    }

    public synchronized void clear() {
        list.clear();
    }
}
