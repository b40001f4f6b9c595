package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.port.IPortStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/reader.py: a pseudo-terminal whose other end answers every command with the given
 * reply frames and records, a line each, the chunks it received.
 */
public class StandIn implements AutoCloseable {
    public final String path;
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Process process;

    public StandIn(String... replies) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/reader.py"));
        cmd.addAll(List.of(replies));
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        path = in.readLine();
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(line);
                }
            } catch (IOException e) {
                // the stand-in ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * All that reached the device, as one hex text.
     */
    public String text() {
        synchronized (received) {
            return String.join(" ", received);
        }
    }

    /**
     * A port stream that keeps each chunk it receives, as hex text.
     */
    public static IPortStream into(List<String> got) {
        return new IPortStream() {
            @Override
            public void OnReceive(byte[] data) {
                got.add(SDK.arrayToText(data));
            }

            @Override
            public void OnSended(byte[] data) {
            }
        };
    }

    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
