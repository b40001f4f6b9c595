/*
 * Tests RfidManager: its tag list and events, file export, routing of received bytes, parsing of
 * the config string, port sharing with RfidSystem, and saving and loading the list. Each RfidEvent
 * is recorded in a shared list as type/cmd. Tags go straight into onRfidInventory and onRfidRead,
 * and the isRunning flag decides whether inventory reports are kept. The persistence tests use a
 * Context rooted at a temporary folder, so the files written by isInit and dataUpdate land there.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.StandIn;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.data.TagNode;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class RfidManagerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit 4 makes a new instance for each test, so this starts empty every time. It is
     * synchronized because one test waits for an event raised off the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private RfidManager manager() {
        RfidManager m = new RfidManager(null, EReaderType.READER_TYPE_R2000, 1);
        m.setRfidEvent((reader, type, cmd, param, obj) -> events.add(type + "/" + cmd));
        return m;
    }

    /**
     * Builds the 4-byte EPC E2 00 00 last with PC 0x3000. Equal last values give equal EPCs, so
     * the manager counts them as the same tag.
     */
    private static TagItem tag(int last) {
        TagItem t = new TagItem();
        t.epc = new byte[]{(byte) 0xe2, 0, 0, (byte) last};
        t.pc = 0x3000;
        return t;
    }

    /**
     * The export must start with FF FE, the UTF-16LE byte order mark. Those two bytes are skipped
     * and the rest is decoded as UTF-16LE.
     */
    private static String exported(String path) throws Exception {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        assertEquals(0xff, b[0] & 0xff);
        assertEquals(0xfe, b[1] & 0xff);
        return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
    }

    @Test
    public void tagListAddsCountsFillsAndClears() {
        RfidManager m = manager();
        // isRunning is still false, so the tag is not kept.
        m.onRfidInventory(0, 0, tag(1));
        assertEquals(0, m.getList().size());

        m.isRunning = true;
        m.onRfidInventory(0, 0, tag(1));
        m.onRfidInventory(0, 0, tag(1));
        m.onRfidInventory(0, 0, tag(2));
        // A tag with a null EPC and a tag with an empty EPC are both rejected, which leaves two
        // entries.
        m.onRfidInventory(0, 0, new TagItem());
        TagItem empty = new TagItem();
        empty.epc = new byte[0];
        m.onRfidInventory(0, 0, empty);
        assertEquals(2, m.getList().size());
        assertEquals(2, m.getList().get(0).count);
        // The first sighting of a tag raises type 1 and a repeat raises type 3. The rejected tags
        // raise nothing.
        assertEquals(List.of("1/4098", "3/4098", "1/4098"), events);

        // Bank 2 fills the TID and bank 3 the user memory, as asserted below. Bank 0 goes to rfu.
        m.onRfidRead(2, tag(1).epc, new byte[]{1, 2}, 0);
        m.onRfidRead(3, tag(1).epc, new byte[]{3}, 0);
        m.onRfidRead(0, tag(1).epc, new byte[]{4}, 0);
        m.onRfidRead(1, tag(1).epc, new byte[]{5}, 0);
        TagItem t = m.getList().get(0);
        assertEquals("0102", t.getTextTidMsb());
        assertEquals("03", t.getTextUsrMsb());
        assertArrayEquals(new byte[]{4}, t.rfu);
        // For the first three read events, the first read of the tag raises type 1 and the later
        // ones type 3.
        assertEquals(List.of("1/4100", "3/4100", "3/4100"), events.subList(3, 6));

        // A fresh TagItem with the same EPC matches. The first remove returns true and the second
        // finds nothing.
        assertTrue(m.remove(tag(2)));
        assertFalse(m.remove(tag(2)));
        assertEquals(1, m.getList().size());
        m.clear();
        assertEquals(0, m.getList().size());
        // clear raises a type 2 event last.
        assertEquals("2/4098", events.get(events.size() - 1));
    }

    @Test
    public void exportWritesListAndTree() throws Exception {
        Context context = new Context(dir.getRoot());
        RfidManager m = manager();
        m.isRunning = true;
        m.onRfidInventory(0, 0, tag(1));
        m.onRfidInventory(0, 0, tag(1));
        String path = m.exportToFile(context, m.getList());
        assertEquals(dir.getRoot().getPath(), new File(path).getParent());
        // Each row has tab-separated fields, a trailing tab and CRLF. PC and EPC are written as
        // ="..." and IDX starts at 1.
        assertEquals("IDX\tPC\tEPC\tCNT\t\r\n1\t=\"3000\"\t=\"E2000001\"\t2\t\r\n", exported(path));

        TagTree tree = new TagTree();
        TagNode room = tree.add(new TagNode("Room"));
        TagNode shelf = room.add(new TagNode("Shelf"));
        shelf.add(new TagNode(tag(1)));
        shelf.add(new TagNode(tag(2)));
        room.add(new TagNode(tag(3)));
        // Only group nodes give rows. Room counts the 3 tags beneath it (two under Shelf and one
        // of its own), and Shelf counts 2 and is indented by one extra tab.
        assertEquals("IDX\tPC\tEPC\tCNT\t\r\n1\t=\"Room\"\t3\t\r\n2\t\t=\"Shelf\"\t2\t\r\n",
                exported(m.exportToFile(context, tree)));
    }

    @Test
    public void batteryFrameIsTakenOtherBytesArePiped() throws Exception {
        RfidManager m = manager();
        // A frame with this head is taken as battery status, and 0x50 is stored before OnReceive
        // returns.
        m.OnReceive(StringUtils.String2Array("FF EE FE EF 01 50 00 FF"));
        assertEquals(0x50, m.getReader().battery);
        // an 8-byte firmware version reply
        m.OnReceive(StringUtils.String2Array("A0 06 01 72 01 02 03 E1"));
        // Other bytes go to the reader, which reports them later, so the test waits for the event.
        StandIn.waitFor(() -> !events.isEmpty(), 1000);
        assertEquals(List.of("0/114"), events);
    }

    @Test
    public void configTextChoosesReaderAndChannels() {
        RfidManager m = new RfidManager(null, "r1,type=r2000,ch=4");
        assertEquals(EReaderType.READER_TYPE_R2000, m.getReader().getType());
        assertEquals(4, m.getReader().getChannels());
        // A lower-case type name is accepted, and an unknown type falls back to M100.
        assertEquals(EReaderType.READER_TYPE_M100, new RfidManager(null, "r1,type=X9,ch=4").getType());
    }

    @Test
    public void portIsTheOneEitherCallSet() throws Exception {
        Context context = new Context(dir.getRoot());
        RfidSystem system = new RfidSystem(context, "r1,type=R2000,ch=1", "UART,path=/nonexistent", null, null);
        // Before setPortManager, the manager uses the system's port even though that path is not
        // connected.
        assertSame(system.getPortManager().getPort(), system.getRfidManager().getPort());
        try (StandIn device = new StandIn()) {
            PortManager pm = new PortManager(context, "UART,path=" + device.path);
            pm.getPort().connect();
            system.getRfidManager().setPortManager(pm);
            assertSame(pm.getPort(), system.getRfidManager().getPort());
            // Reaching the new device shows that the system writes through the port set on the
            // manager.
            system.portWriteText("A0 03 01 72 EA");
            StandIn.waitFor(() -> !device.received.isEmpty(), 1000);
            assertEquals("A0 03 01 72 EA", device.text());
        }
    }

    @Test
    public void initFlagAndTagListLastAcrossRuns() {
        Context context = new Context(dir.getRoot());
        RfidManager a = manager();
        // The first call with false reports not initialised. A call with true sets the flag, and a
        // new manager on the same context then sees it.
        assertFalse(a.isInit(context, false));
        assertTrue(a.isInit(context, true));
        assertTrue(manager().isInit(context, false));

        a.isRunning = true;
        TagItem t = tag(1);
        t.tid = new byte[]{1, 2};
        t.rssi = 77;
        t.arrayAnt[1] = TagItem.makeAntRssi(2, 77);
        a.onRfidInventory(0, 0, t);
        a.onRfidInventory(0, 0, tag(2));
        // true saves the list and false loads it, here into a fresh manager.
        a.dataUpdate(context, true);
        RfidManager b = manager();
        b.dataUpdate(context, false);
        assertEquals(2, b.getList().size());
        TagItem r = b.getList().get(0);
        assertEquals("E2000001", r.getTextEpc());
        assertEquals("0102", r.getTextTidMsb());
        assertEquals(0x3000, r.pc);
        assertEquals(77, r.rssi);
        assertEquals(t.time, r.time);
        // EPC, TID, PC, RSSI, time and the antenna entry all survive the round trip.
        assertEquals(2, TagItem.getAnt(r.arrayAnt[1]));
    }
}
