/*
 * Checks the config channel of RfidManager with a device reached over UART. A query packet fed to
 * OnReceive makes the manager write the SSID reply to the port as three packets. A reply with the
 * read bit stores its value into BaseSet and notifies the listener set with setEven, while a
 * packet with a bad checksum is ignored. findConfigPackage leaves a partial packet in the pipe
 * until its last byte arrives.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.StandIn;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class RfidConfigTest {
    @Test
    public void queriesAreAnsweredRepliesStoredBadPacketsIgnored() throws Exception {
        try (StandIn device = new StandIn()) {
            RfidManager m = new RfidManager(null, EReaderType.READER_TYPE_R2000, 1);
            PortManager pm = new PortManager(null, "UART,path=" + device.path);
            // The port is connected before setPortManager, so replies written while OnReceive is
            // handled can reach the device.
            pm.getPort().connect();
            m.setPortManager(pm);
            // Synchronized because the test polls it with waitFor while packets may be handled on
            // another thread.
            List<String> heard = Collections.synchronizedList(new ArrayList<>());
            // The type is masked to 0..255, so a read-bit type prints as 128 rather than a
            // negative byte value.
            m.config.setEven((config, type, offset, data) -> heard.add((type & 0xff) + "@" + offset));
            BaseSet set = m.getReader().set;
            set.set_wifi_ssid = "HomeNetworkABCD";

            // bytes before the head, then a query of the SSID: it goes back in three parts
            m.OnReceive(StringUtils.String2Array("01 02 FF EE FB BF 04 00 00 03 AB"));
            String parts = "FF EE FB BF 04 00 0B 48 6F 6D 65 4E 65 74 77 6F 72 6B 08 29 "
                    + "FF EE FB BF 04 0B 0B 41 42 43 44 00 00 00 00 00 00 00 04 CB "
                    + "FF EE FB BF 04 16 0A 00 00 00 00 00 00 00 00 00 00 03 CB";
            // Waits up to 2000 ms for as many characters as expected, then compares the whole
            // text, so any extra output also fails.
            StandIn.waitFor(() -> device.text().length() >= parts.length(), 2000);
            assertEquals(parts, device.text());

            // the read bit stores the value
            m.OnReceive(StringUtils.String2Array("FF EE FB BF 80 00 01 01 04 29"));
            // Two events so far: the query (4@0) and this reply (128@0).
            StandIn.waitFor(() -> heard.size() == 2, 1000);
            assertEquals(1, set.set_beeper);
            // a wrong checksum changes nothing
            m.OnReceive(StringUtils.String2Array("FF EE FB BF 80 00 01 02 04 29"));
            // A dropped packet raises no event to wait on, so a fixed pause gives the handler time
            // before the value is checked.
            Thread.sleep(300);
            assertEquals(1, set.set_beeper);
            assertEquals(List.of("4@0", "128@0"), heard);

            // a packet after stray bytes is taken only once its last byte is in
            DataPipe pipe = new DataPipe(64);
            byte[] part = StringUtils.String2Array("01 02 FF EE FB BF 80 03 01 D5 05");
            pipe.pipeIn(part, 0, part.length);
            // The second argument is the number of buffered bytes to scan.
            m.config.findConfigPackage(pipe, pipe.size());
            // All 11 bytes stay: stray bytes are kept while the packet after them is incomplete.
            assertEquals(11, pipe.size());
            pipe.pipeIn(new byte[1], 0, 1);
            m.config.findConfigPackage(pipe, pipe.size());
            // With its last byte in, the packet and the stray bytes before it are consumed
            // together, and the event reports offset 3.
            assertEquals(0, pipe.size());
            assertEquals(List.of("4@0", "128@0", "128@3"), heard);
        }
    }
}
