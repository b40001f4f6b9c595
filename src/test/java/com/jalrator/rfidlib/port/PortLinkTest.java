/*
 * Checks a BLE port on a StandIn pseudo-terminal. The stream gets the reply with its two leading
 * bytes 7B BE removed, and the sent command reaches the device unchanged. The listener sees only a
 * disconnect event. A second test shows a missing UART device just fails to connect.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.StandIn;
import com.jalrator.rfidlib.comm.StringUtils;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class PortLinkTest {
    @Test
    public void bleLinkRoundTripDropsTheHead() throws Exception {
        try (StandIn device = new StandIn("7BBEA0130189013000E200001722090123456789AB5A10")) {
            PortManager pm = new PortManager(null, "BLE,path=" + device.path);
            List<String> got = Collections.synchronizedList(new ArrayList<>());
            List<EPortEven> events = new ArrayList<>();
            pm.setPortStream(StandIn.into(got));
            pm.setPortEvent((type, even, code, obj, message) -> events.add(even));
            // A BLE port has no UART manager.
            assertNull(pm.getUartManager());
            assertTrue(pm.getPort().connect());
            pm.getPort().sendData(StringUtils.String2Array("A0 03 01 72 EA"));
            String frame = "A0 13 01 89 01 30 00 E2 00 00 17 22 09 01 23 45 67 89 AB 5A 10";
            // Waits until the chunks add up to the whole frame, however they were split.
            StandIn.waitFor(() -> String.join(" ", got).length() >= frame.length(), 2000);
            assertEquals(frame, String.join(" ", got));
            assertEquals("A0 03 01 72 EA", device.text());

            pm.getPort().disconnect();
            assertFalse(pm.getPort().isConnected());
            // connect raised no event through this listener; only the disconnect did.
            assertEquals(List.of(EPortEven.PORT_EVENT_DISCONNECTED), events);
        }
    }

    @Test
    public void missingDeviceIsNoConnection() {
        PortManager pm = new PortManager(null, "UART,path=/nonexistent/ttyX");
        assertFalse(pm.getPort().connect());
        assertFalse(pm.getPort().isConnected());
    }
}
