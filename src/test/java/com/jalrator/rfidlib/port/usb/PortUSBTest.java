/*
 * Checks PortUSB's 64-byte reports. Each report is AB, the frame length, the frame, two bytes
 * equal to the sum of the preceding report bytes (low byte first), then zero padding. Reports
 * whose sum does not match are dropped, so only T1 and T2 reach the stream. Outgoing frames are
 * wrapped the same way.
 */
package com.jalrator.rfidlib.port.usb;

import com.jalrator.rfidlib.StandIn;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.EPortEven;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class PortUSBTest {
    /**
     * 2 + 21 + 2 + 39 = 64 bytes per report.
     */
    static final String ZEROS = "00".repeat(39);
    /**
     * Report bytes AB through the frame's last byte sum to 0x05C0, sent as C0 05.
     */
    static final String REPORT_T1 = "AB15A0130189013000E200001722090123456789AB5A10C005" + ZEROS;
    // the checksum's low byte is off by one
    static final String REPORT_BAD = "AB15A0130189023000E200001722090123456789CD4BFCC106" + ZEROS;
    /**
     * The sum here is 0x06C0, so REPORT_BAD's C1 06 misses it by one.
     */
    static final String REPORT_T2 = "AB15A0130189023000E200001722090123456789CD4BFCC006" + ZEROS;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void reportsCarryTheFramesBadOnesAreDropped() throws Exception {
        Context context = new Context(dir.getRoot());
        try (StandIn device = new StandIn(REPORT_T1, REPORT_BAD, REPORT_T2)) {
            PortUSB port = new PortUSB(context);
            List<String> got = Collections.synchronizedList(new ArrayList<>());
            List<EPortEven> events = new ArrayList<>();
            port.setStream(StandIn.into(got));
            port.setEvent((type, even, code, obj, message) -> events.add(even));
            // no such device here
            assertFalse(port.connect());
            assertEquals(0, port.getDevices().length);

            // Stores the device path in the section and key PortUSB reads, so setupUpdate(false)
            // loads it before connect.
            SetupReadWrite set = new SetupReadWrite(context, true, PortUSB.class.getName() + "USB");
            set.push("port_usb");
            set.readWrite("mSelectPath", device.path);
            port.setupUpdate(false);
            assertTrue(port.connect());
            port.sendData(StringUtils.String2Array("A0 04 01 74 00 E7"));
            // Two chunks, because the bad report yields nothing.
            StandIn.waitFor(() -> got.size() == 2, 2000);
            // Outgoing: AB, 06, the 6-byte frame, then its sum 0x02B1 as B1 02, padded to 64.
            assertEquals(SDK.arrayToText(StringUtils.String2Array("AB06A004017400E7B102" + "00".repeat(54))), device.text());
            assertEquals(List.of("A0 13 01 89 01 30 00 E2 00 00 17 22 09 01 23 45 67 89 AB 5A 10",
                    "A0 13 01 89 02 30 00 E2 00 00 17 22 09 01 23 45 67 89 CD 4B FC"), got);

            port.disconnect();
            assertFalse(port.isConnected());
            assertEquals(List.of(EPortEven.PORT_EVENT_DISCONNECTED), events);
        }
    }
}
