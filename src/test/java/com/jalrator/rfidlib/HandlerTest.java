/*
 * Asserts Handler's queue rules. Immediate messages run before delayed ones, delayed ones run in
 * due order and no earlier than their delay, and removeMessages drops a message not yet due. The
 * test also checks that no thread named "Handler" is left once the queue is empty, and that the
 * next message is still delivered.
 */
package com.jalrator.rfidlib;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class HandlerTest {
    @Test
    public void delayedMessagesComeAfterTheirDelayRemovedOnesNever() throws Exception {
        long start = System.currentTimeMillis();
        List<Integer> what = Collections.synchronizedList(new ArrayList<>());
        List<Long> when = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                what.add(msg.what);
                when.add(System.currentTimeMillis() - start);
            }
        };
        // Expected order: 4 right away, 2 at 100 ms, 1 at 200 ms. Message 3 is removed before its
        // 100 ms are up.
        handler.sendEmptyMessageDelayed(1, 200);
        handler.sendEmptyMessageDelayed(2, 100);
        handler.sendEmptyMessageDelayed(3, 100);
        handler.removeMessages(3);
        handler.sendEmptyMessage(4);
        // 400 ms leaves room after the 200 ms message.
        Thread.sleep(400);
        assertEquals(List.of(4, 2, 1), what);
        // Index 1 holds message 2 and index 2 holds message 1, so each is checked against its own
        // delay.
        assertTrue(when.get(1) >= 100);
        assertTrue(when.get(2) >= 200);

        // the empty queue ended the thread; a new message starts it again
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Handler")));
        handler.sendEmptyMessage(5);
        Thread.sleep(100);
        assertEquals(List.of(4, 2, 1, 5), what);
    }
}
