/*
 * Splits the R2000 byte stream into frames and decodes them for BaseReader. A frame is head A0,
 * Len, then Len more bytes, and frameLength accepts it only after RfidR2KCmd.pipe_checksum matches
 * its last byte. onFrame turns replies to the three inventory commands into TagItem events and
 * read replies into onRfidRead calls. All other replies go to the generic listener with type 0.
 * The protected constructor lets a subclass supply its own reader type and name while keeping this
 * parsing.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

import java.util.Arrays;

/**
 * R2000 读写器
 * 应答：A0, Len(之后的字节数), Address, Cmd, Data, Check
 */
public class RfidR2KReader extends BaseReader {

    public RfidR2KReader(ITagEvent tagEvent, int channels) {
        this(tagEvent, channels, EReaderType.READER_TYPE_R2000, "R2000");
    }

    protected RfidR2KReader(ITagEvent tagEvent, int channels, EReaderType type, String name) {
        super(tagEvent, channels, type, name);
        cmd = new RfidR2KCmd(this);
    }

    @Override
    protected int frameLength(DataPipe pipe) {
        // Len counts the bytes after itself, so a frame is Len + 2 bytes. For example A0 13 ... is
        // 21 bytes.
        int len = (pipe.getAt(1) & 0xff) + 2;
        if (pipe.size() == 0) {
            return 0;
        }
        // Len below 3 cannot hold address, command and check, so a total under 5 is rejected. This
        // check runs only once the Len byte has arrived.
        if ((pipe.getAt(0) & 0xff) != RfidR2KCmd.RFID_R2K_CMD_HEAD || (pipe.size() > 1 && len < 5)) {
            return -1;
        }
        // Waits for at least 5 bytes, so a lone head byte is never judged on a missing Len.
        if (pipe.size() < Math.max(len, 5)) {
            return 0;
        }
        // 校验错误时丢弃头字节，从下一个字节重新查找
        return (RfidR2KCmd.pipe_checksum(pipe, 0, len - 1) == pipe.getAt(len - 1)) ? len : -1;
    }

    @Override
    protected void onFrame(byte[] frame) {
        int code = frame[3] & 0xff;
        // d drops head, Len, address, command and the final check byte.
        byte[] d = Arrays.copyOfRange(frame, 4, frame.length - 1);
        switch (code) {
            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY:
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
                // 1 字节为错误码，2 字节为天线缺失，7 字节为一轮结束，其余为标签：FreqAnt, PC(2), EPC, RSSI
                if (d.length != 1 && d.length != 2 && d.length != 7) {
                    TagItem tag = new TagItem();
                    tag.ant = d[0] & 0x03;
                    tag.pc = ((d[1] & 0xff) << 8) | (d[2] & 0xff);
                    tag.epc = Arrays.copyOfRange(d, 3, d.length - 1);
                    tag.rssi = d[d.length - 1] & 0xff;
                    // 8 天线读写器，RSSI 最高位表示天线 5~8
                    if (getChannels() == 8 && tag.rssi >= 0x80) {
                        tag.ant += 4;
                        tag.rssi &= 0x7f;
                    }
                    if (tagEvent != null)
                        tagEvent.onRfidInventory(0, code, tag);
                    // Returning here keeps tag frames away from the generic listener. Frames of 1,
                    // 2 or 7 bytes fall through to it.
                    return;
                }
                break;
            case RfidR2KCmd.CMD_R2K_READ:
                // TagCount(2), DataLen(1), PC(2), EPC, CRC(2), ReadData, ReadLen(1), AntId(1), ReadCount(1)
                if (d.length > 1) {
                    int end = 3 + (d[2] & 0xff);
                    int start = end - (d[end] & 0xff);
                    if (tagEvent != null)
                        tagEvent.onRfidRead(cmd.mMemBank, Arrays.copyOfRange(d, 5, start - 2), Arrays.copyOfRange(d, start, end), 0);
                    return;
                }
                break;
        }
        // Anything not returned above, including short inventory frames and one-byte read replies,
        // ends up here.
        if (event != null)
            event.OnRfidResponse(this, 0, code, d, null);
    }
}
