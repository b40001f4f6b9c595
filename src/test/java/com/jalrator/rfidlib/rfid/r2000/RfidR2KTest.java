/*
 * Tests the R2000 reader. Command frames are compared as exact hex, including how the
 * enabled-antenna mask and the channel count change the inventory command and the antenna turn.
 * checkData gets one buffer mixing stray bytes, good and bad replies and a partial frame. Tag,
 * read and reply events are collected in order to check what it hands on.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class RfidR2KTest {
    @Test
    public void commandFrames() {
        // Four channels; later set to one, which changes the inventory frame.
        RfidR2KReader reader = new RfidR2KReader(null, 4);
        BaseCmd cmd = reader.getCmd();
        assertEquals("A0 04 01 74 00 E7", SDK.arrayToText(cmd.rfid_set_antenna(0)));
        // from word 1: the PC (3 << 4 | 4) 00, then the EPC padded to 12 bytes
        assertEquals("A0 18 01 94 00 00 00 00 01 01 07 34 00 01 02 03 04 05 06 07 08 09 0A 00 00 3F",
                SDK.arrayToText(cmd.rfid_write(0, 1, 0, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10})));
        // no mask: mode 1 and one zero byte
        assertEquals("A0 05 01 85 01 00 D4", SDK.arrayToText(cmd.rfid_set_select(2, 0, null)));
        // antenna 2 disabled: fast switch skips it, and so does the turn
        reader.set.antennas = 0b1011;
        assertEquals("A0 0D 01 8A 00 01 01 01 7F 01 03 01 00 01 40", SDK.arrayToText(cmd.rfid_inventory(1)));
        // getNextAntenna cycles through the enabled antennas 0, 1, 3 and wraps back to 0.
        assertEquals(List.of(0, 1, 3, 0), List.of(reader.getNextAntenna(), reader.getNextAntenna(),
                reader.getNextAntenna(), reader.getNextAntenna()));
        reader.setChannels(1);
        assertEquals("A0 04 01 89 01 D1", SDK.arrayToText(cmd.rfid_inventory(1)));
    }

    @Test
    public void repliesAreTakenWholeAndHandedOn() {
        List<String> got = new ArrayList<>();
        RfidR2KReader reader = new RfidR2KReader(new ITagEvent() {
            @Override
            public void onRfidInventory(int type, int cmd, TagItem tag) {
                got.add("tag " + tag.getTextEpc() + " " + tag.ant + " " + tag.rssi);
            }

            @Override
            public void onRfidRead(int bank, byte[] epc, byte[] data, int pos) {
                got.add("read " + bank + " " + SDK.arrayToText(epc) + " " + SDK.arrayToText(data));
            }
        }, 8);
        reader.setEvent((r, type, cmd, param, obj) -> got.add("reply " + cmd + " " + param.length));
        // Issued before parsing: the read reply below is reported with bank 2, the bank passed
        // here.
        reader.getCmd().rfid_read(0, 2, 0, 4);
        DataPipe pipe = new DataPipe(1024);
        String text = "01 02 A0130189013000E200001722090123456789AB5A10"
                // bad checksum
                + "A0130189023000E200001722090123456789CD4BFD"
                // RSSI high bit on an 8-antenna reader: antenna 1 + 4
                + "A0130189013000E200001722090123456789EFDA4C"
                + "A01D01810001143000E200001722090123456789AB1234E280110504010190"
                // round end, then the start of the next frame
                + "A00A018901000A00000002BF A01301";
        byte[] data = StringUtils.String2Array(text);
        pipe.pipeIn(data, 0, data.length);
        assertTrue(reader.checkData(pipe));
        // The frame with a bad checksum gives no event. The round end comes out as reply 137 with
        // a 7-byte param.
        assertEquals(List.of("tag E200001722090123456789AB 1 90", "tag E200001722090123456789EF 5 90",
                "read 2 E2 00 00 17 22 09 01 23 45 67 89 AB E2 80 11 05", "reply 137 7"), got);
        // The three bytes of the partial frame remain, and a second checkData finds no whole frame
        // and returns false.
        assertEquals(3, pipe.size());
        assertFalse(reader.checkData(pipe));
    }
}
