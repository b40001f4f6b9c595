/*
 * Tests the M100 reader. Frames built by BaseCmd are compared as exact hex, a full inventory loop
 * runs through RfidSystem against a device answering with fixed replies, and checkData is shown to
 * drop corrupt frames and stray bytes. The system test also checks the startup command order and
 * that a later read reply fills the TID of a tag already in the list.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.EDeviceType;
import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.StandIn;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class RfidM100Test {
    /**
     * Replies given to the device. The test expects NOTICE to add one tag with RSSI -55 and CRC
     * 0x1234, READ to fill that tag's TID, and NO_TAG to raise event 1/255.
     */
    static final String NOTICE = "BB02220011C93000E200001722090123456789AB12349C7E";
    static final String READ = "BB013900130E3000E200001722090123456789ABE28011052B7E";
    static final String NO_TAG = "BB01FF000115167E";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void commandFrames() {
        // The reader has no event sink and one channel. getCmd builds command frames as byte
        // arrays.
        BaseCmd cmd = new RfidM100Reader(null, 1).getCmd();
        assertEquals("BB 00 27 00 03 22 00 0A 56 7E", SDK.arrayToText(cmd.rfid_inventory(10)));
        assertEquals("BB 00 39 00 09 00 00 00 00 02 00 00 00 02 46 7E", SDK.arrayToText(cmd.rfid_read(0, 2, 0, 4)));
        // lock the EPC bank: mask bits 15-14, action bits 5-4 = 10
        assertEquals("BB 00 82 00 07 00 00 00 00 00 C0 20 69 7E", SDK.arrayToText(cmd.rfid_lock(0, 3, 1)));
        assertEquals("BB 00 B6 00 02 0A 28 EA 7E", SDK.arrayToText(cmd.rfid_set_tx_power(26)));
        assertEquals("BB 00 0C 00 09 01 00 00 00 20 10 00 E2 00 28 7E",
                SDK.arrayToText(cmd.rfid_set_select(1, 4, new byte[]{(byte) 0xe2, 0})));
        // The M100 builder gives no antenna command and returns null.
        assertNull(cmd.rfid_set_antenna(0));
    }

    @Test
    public void inventoryLoopFillsTheList() throws Exception {
        try (StandIn device = new StandIn(NOTICE, READ, NO_TAG)) {
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            RfidSystem system = new RfidSystem(new Context(dir.getRoot()), EDeviceType.DEV_TYPE_T1,
                    (reader, type, cmd, param, obj) -> events.add(type + "/" + cmd));
            // The path is redirected before start, so start opens the device.
            system.getPortManager().getUartManager().setPath(device.path);
            ArrayList<TagItem> list = system.getRfidManager().getList();
            system.start();
            // Waits until more than three writes have reached the device.
            StandIn.waitFor(() -> device.received.size() > 3, 3000);
            // stop, module info, then multiple inventories
            assertTrue(device.text().startsWith("BB 00 28 00 00 28 7E BB 00 03 00 01 00 04 7E BB 00 27 00 03 22 00 01 4D 7E"));
            assertEquals(1, list.size());
            assertEquals(-55, list.get(0).rssi);
            assertEquals(0x1234, list.get(0).crc);
            assertTrue(events.contains("1/255"));

            // The test sends the read itself. The reply lands on the listed tag because the EPCs
            // match.
            system.portWrite(system.getRfidManager().getReader().getCmd().rfid_read(0, 2, 0, 4));
            StandIn.waitFor(() -> !list.get(0).getTextTidMsb().isEmpty(), 1000);
            assertEquals("E2801105", list.get(0).getTextTidMsb());
            system.stop();
        }
    }

    @Test
    public void badFramesAndStrayBytesAreDropped() {
        List<String> got = new ArrayList<>();
        RfidM100Reader reader = new RfidM100Reader(new ITagEvent() {
            @Override
            public void onRfidInventory(int type, int cmd, TagItem tag) {
                got.add("tag " + tag.getTextEpc());
            }

            @Override
            public void onRfidRead(int bank, byte[] epc, byte[] data, int pos) {
                got.add("read " + bank + " " + SDK.arrayToText(data));
            }
        }, 1);
        DataPipe pipe = new DataPipe(256);
        // stray bytes, a notice with a bad checksum, one without its end byte, then a good read
        byte[] data = StringUtils.String2Array("7E 01 BB02220011C93000E200001722090123456789AB12349D7E"
                + "BB02220011C93000E200001722090123456789AB12349C7F" + READ + "BB 02");
        pipe.pipeIn(data, 0, data.length);
        // true because at least one frame was handled.
        assertTrue(reader.checkData(pipe));
        // Only the good read gives output; both broken notices are dropped.
        assertEquals(List.of("read 0 E2 80 11 05"), got);
        // The trailing BB 02 stays as the start of a frame still to come.
        assertEquals(2, pipe.size());
    }
}
