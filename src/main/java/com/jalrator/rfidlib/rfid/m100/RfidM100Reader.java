/*
 * Splits the M100 byte stream into frames and decodes them for BaseReader. frameLength returns the
 * size of the next frame: 0 while bytes are still missing, -1 for a bad head, checksum or end
 * byte. onFrame turns inventory notices into TagItem events and passes read replies to onRfidRead
 * with the bank stored by RfidM100Cmd.rfid_read. Every other frame is handed on as a raw response.
 * Commands come from the RfidM100Cmd created in the constructor.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

import java.util.Arrays;

/**
 * M100 读写器，单天线，没有 GPIO
 */
public class RfidM100Reader extends BaseReader {

    public RfidM100Reader(ITagEvent tagEvent, int channels) {
        super(tagEvent, channels, EReaderType.READER_TYPE_M100, "M100");
        cmd = new RfidM100Cmd(this);
    }

    @Override
    protected int frameLength(DataPipe pipe) {
        // 不足 5 个字节时 PL 读作 0
        int len = (((pipe.getAt(3) & 0xff) << 8) | (pipe.getAt(4) & 0xff)) + 7;
        if (pipe.size() == 0) {
            return 0;
        }
        if ((pipe.getAt(0) & 0xff) != RfidM100Cmd.RFID_M100_CMD_HEAD) {
            return -1;
        }
        // The frame length is PL + 7. An empty-payload frame such as BB 00 22 00 00 22 7E is 7
        // bytes.
        if (pipe.size() < len) {
            return 0;
        }
        // The checksum byte sits at len - 2 and covers the len - 3 bytes from type up to the last
        // parameter. In the 7-byte example, 00 + 22 + 00 + 00 = 22 matches.
        boolean isValid = RfidM100Cmd.pipe_checksum(pipe, 1, len - 3) == pipe.getAt(len - 2)
                && (pipe.getAt(len - 1) & 0xff) == RfidM100Cmd.RFID_M100_CMD_END;
        return isValid ? len : -1;
    }

    @Override
    protected void onFrame(byte[] frame) {
        int type = frame[1] & 0xff;
        int code = frame[2] & 0xff;
        // d is the parameter field alone, without the 5 header bytes, checksum and end byte.
        byte[] d = Arrays.copyOfRange(frame, 5, frame.length - 2);
        if (type == RfidM100Cmd.FRAME_TYPE_NOTICE && code == RfidM100Cmd.CMD_M100_INVENTORY) {
            // RSSI(dBm), PC(2), EPC, CRC(2)
            TagItem tag = new TagItem();
            // The byte is sign-extended, so 0xC8 becomes -56 dBm.
            tag.rssi = d[0];
            tag.pc = ((d[1] & 0xff) << 8) | (d[2] & 0xff);
            // The EPC is everything between PC and the 2 CRC bytes, so its length follows from PL.
            tag.epc = Arrays.copyOfRange(d, 3, d.length - 2);
            tag.crc = ((d[d.length - 2] & 0xff) << 8) | (d[d.length - 1] & 0xff);
            if (tagEvent != null)
                tagEvent.onRfidInventory(type, code, tag);
        } else if (type == RfidM100Cmd.FRAME_TYPE_RESPONSE && code == RfidM100Cmd.CMD_M100_READ) {
            // UL, PC + EPC(UL 字节), Data
            int end = 1 + (d[0] & 0xff);
            if (tagEvent != null)
                tagEvent.onRfidRead(cmd.mMemBank, Arrays.copyOfRange(d, 3, end), Arrays.copyOfRange(d, end, d.length), 0);
        } else if (event != null) {
            event.OnRfidResponse(this, type, code, d, null);
        }
    }
}
