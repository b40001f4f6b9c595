/*
 * Runs RfidSystem against StandIn devices. One test saves settings and restores them into a system
 * built with another reader type. One checks the R2000 inventory loop through start, pause, a tag
 * read, resume and stop, by what reaches the device. One checks that a waiting portWrite returns
 * only after its reply's event. T1 and T2 are real-time inventory replies and READ is a read
 * reply.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class RfidSystemTest {
    /**
     * Antenna byte 01, EPC ending AB, RSSI 5A; T2 has antenna 02, EPC ending CD.
     */
    static final String T1 = "A0130189013000E200001722090123456789AB5A10";
    static final String T2 = "A0130189023000E200001722090123456789CD4BFC";
    // read reply: the TID E2 80 11 05 of T1
    static final String READ = "A01D01810001143000E200001722090123456789AB1234E280110504010190";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void settingsComeBackInANewSystem() throws Exception {
        Context context = new Context(dir.getRoot());
        try (StandIn device = new StandIn()) {
            // a is R2000 with 4 channels and b is M100 with 1. After loading, b reports R2000 and
            // 4, so the load replaces the reader itself.
            RfidSystem a = new RfidSystem(context, EReaderType.READER_TYPE_R2000, EPortType.PORT_TYPE_UART, 4, null);
            a.getRfidManager().getReader().set.scan_times = 5;
            a.getPortManager().getPort().config(new ParaBuilder("UART,path=" + device.path));
            // The static flag is true at save and false before load, so reading true afterwards
            // shows it was restored.
            RfidManager.EXPORT_FILE_TID = true;
            a.setupUpdate(context, true);

            RfidManager.EXPORT_FILE_TID = false;
            RfidSystem b = new RfidSystem(context, EReaderType.READER_TYPE_M100, EPortType.PORT_TYPE_UART, 1, null);
            // b is not connected before the load; the restored port path lets it connect
            // afterwards.
            assertFalse(b.getPortManager().getPort().isConnected());
            b.setupUpdate(context, false);
            BaseReader reader = b.getRfidManager().getReader();
            assertEquals(EReaderType.READER_TYPE_R2000, reader.getType());
            assertEquals(4, reader.getChannels());
            assertEquals(5, reader.set.scan_times);
            assertTrue(RfidManager.EXPORT_FILE_TID);
            assertTrue(b.getPortManager().getPort().connect());
        }
    }

    @Test
    public void r2000InventoryLoop() throws Exception {
        try (StandIn device = new StandIn(T1, T2, READ)) {
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            RfidSystem system = new RfidSystem(new Context(dir.getRoot()), "r1,type=R2000,ch=1", "UART,path=" + device.path,
                    (reader, type, cmd, param, obj) -> events.add(type + "/" + cmd), null);
            ArrayList<TagItem> list = system.getRfidManager().getList();
            system.start();
            // waitFor only waits; the assertions below decide the result.
            StandIn.waitFor(() -> list.size() == 2 && list.get(0).count > 2, 3000);
            // reset, init, then real-time inventories
            assertTrue(device.text(), device.text().startsWith("A0 03 01 70 EC A0 04 01 71 04 E6 A0 04 01 89 01 D1"));
            assertEquals("E200001722090123456789AB", list.get(0).getTextEpc());
            assertEquals(0x5a, list.get(0).rssi);
            // T2's antenna byte 02 gives ant 2.
            assertEquals(2, list.get(1).ant);
            assertEquals(List.of("1/4098", "1/4098"), events.subList(0, 2));
            // Events of type 3 also occur under the same cmd.
            assertTrue(events.contains("3/4098"));

            system.pause();
            Thread.sleep(300);
            // After 300 ms to settle, the received count must stay the same for another 300 ms
            // while paused.
            int n = device.received.size();
            Thread.sleep(300);
            assertEquals(n, device.received.size());
            // Reads 4 bytes from bank 2 at position 0. READ carries T1's EPC, so its data lands on
            // list item 0.
            system.portWrite(system.getRfidManager().getReader().getCmd().rfid_read(0, 2, 0, 4));
            StandIn.waitFor(() -> !list.get(0).getTextTidMsb().isEmpty(), 1000);
            assertEquals("E2801105", list.get(0).getTextTidMsb());

            system.resume();
            StandIn.waitFor(() -> device.received.size() > n + 2, 2000);
            system.stop();
            Thread.sleep(300);
            int m = device.received.size();
            // After stop, the last chunk the device got is still the inventory command, and
            // nothing more arrives in the next 400 ms.
            assertTrue(device.text().endsWith("A0 04 01 89 01 D1"));
            Thread.sleep(400);
            assertEquals(m, device.received.size());
        }
    }

    @Test
    public void waitingWriteReturnsOnceTheReplyIsParsed() throws Exception {
        // firmware version 1.2
        try (StandIn device = new StandIn("A00501720102E5")) {
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            RfidSystem system = new RfidSystem(new Context(dir.getRoot()), "r1,type=R2000,ch=1", "UART,path=" + device.path,
                    (reader, type, cmd, param, obj) -> events.add(cmd + ":" + param.length), null);
            Thread.sleep(200);
            system.portWrite(StringUtils.String2Array("A0 03 01 72 EA"), true);
            // The check runs right after the call returns, with no wait, so the event must already
            // have been raised.
            assertEquals(List.of("114:2"), events);
        }
    }
}
