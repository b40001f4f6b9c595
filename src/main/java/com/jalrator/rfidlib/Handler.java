/*
 * Turns a queue of timestamped Message objects into delayed callbacks. Callers queue messages
 * through sendEmptyMessage or sendEmptyMessageDelayed, and a background HandlerThread later passes
 * each due message to handleMessage, which subclasses override. Both the queue and the reference
 * to the worker thread are shared between callers and the worker, so all changes to them happen
 * under the queue's monitor.
 */
package com.jalrator.rfidlib;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its own thread while messages are queued: the first message starts it, it copies the queue
 * about once a millisecond and dispatches every message whose time is already past, and it ends
 * once the queue is empty. The queue is guarded by its own monitor; handleMessage runs outside that
 * lock.
 */
public class Handler {
    /**
     * Holds the pending messages and is also the lock object; its monitor guards both this list
     * and the thread field.
     */
    private final List<Message> list = new ArrayList<>();
    /**
     * Null while no worker is running; post sets it and the worker resets it to null, both under
     * the list lock, so a message added just as the worker finds the queue empty either is seen by
     * that worker or starts a new one.
     */
    private HandlerThread thread;

    public static class Message {
        public int what;
        public int arg0;
        public int arg1;
        public int arg2;
        public Object obj;
        /**
         * Due time in epoch milliseconds; the worker dispatches only when this is strictly below
         * its clock reading, so a message created at t0 runs on a pass that reads t0+1 or later.
         */
        public long time;

        public Message(int what) {
            this.what = what;
            time = System.currentTimeMillis();
        }

        public Message(int what, int arg0) {
            this.what = what;
            this.arg0 = arg0;
            time = System.currentTimeMillis();
        }

        public Message(int what, int arg0, int arg1) {
            this.what = what;
            this.arg0 = arg0;
            this.arg1 = arg1;
            time = System.currentTimeMillis();
        }

        public Message(int what, int arg0, int arg1, int arg2) {
            this.what = what;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.arg2 = arg2;
            time = System.currentTimeMillis();
        }

        public Message(int what, int arg0, int arg1, int arg2, Object obj) {
            this.what = what;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
            time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "Message{" +
                    "what=" + what +
                    ",arg0=" + arg0 +
                    ",arg1=" + arg1 +
                    ",arg2=" + arg2 +
                    ",obj=" + obj +
                    ",time=" + time +
                    '}';
        }
    }

    public Handler() {
    }

    /**
     * Adds the message first and then checks for a worker inside the same synchronized block, so
     * the worker cannot end between the two steps and strand the message.
     */
    private void post(Message m) {
        synchronized (list) {
            list.add(m);
            if (thread == null) {
                thread = new HandlerThread(this);
                thread.setName("Handler");
                thread.start();
            }
        }
    }

    /**
     * Default handler only logs to stderr; it runs on the worker thread, so overrides must not
     * assume the caller's thread.
     */
    public void handleMessage(Message msg) {
        System.err.println("handleMessage(" + msg + ")");
    }

    public void sendEmptyMessage(int what) {
        Message m = new Message(what);
        post(m);
    }

    /**
     * Drops every queued message with this code, whether due or not.
     */
    public void removeMessages(int what) {
        synchronized (list) {
            list.removeIf(e -> e.what == what);
        }
    }

    /**
     * The delay is added to the current time, so a delay of 20 makes the message due 20 ms after
     * this call; a negative delay makes it due at once.
     */
    public void sendEmptyMessageDelayed(int what, int delay) {
        Message m = new Message(what);
        m.time = System.currentTimeMillis() + delay;
        post(m);
    }

    private class HandlerThread extends Thread {
        private final Handler handler;

        public HandlerThread(Handler h) {
            handler = h;
        }

        public void run() {
            while (!interrupted()) {
                long t = System.currentTimeMillis();
                // iterate over a copy so handleMessage may change the queue
                List<Message> pending;
                synchronized (handler.list) {
                    // an empty queue ends the thread; the next message starts another
                    if (handler.list.isEmpty()) {
                        handler.thread = null;
                        return;
                    }
                    pending = new ArrayList<>(handler.list);
                }
                for (Message m : pending) {
                    // Messages not yet due stay in the list and are checked again on the next
                    // pass.
                    if (m.time < t) {
                        handler.handleMessage(m);
                        synchronized (handler.list) {
                            // Removal happens after handling, and Message does not override
                            // equals, so this removes the same object; if handleMessage already
                            // removed it, this finds nothing.
                            handler.list.remove(m);
                        }
                    }
                }
                try {
                    // One-millisecond pause between passes limits how often the queue is copied.
                    sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
