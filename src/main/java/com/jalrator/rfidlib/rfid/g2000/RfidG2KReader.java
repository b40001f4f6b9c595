/*
 * G2000 reader: reuses the R2000 reader unchanged, passing its own type and name with the caller's
 * channel count.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KReader;

/**
 * G2000 读写器，使用 R2000 指令集
 */
public class RfidG2KReader extends RfidR2KReader {
    public RfidG2KReader(ITagEvent tagEvent, int channels) {
        super(tagEvent, channels, EReaderType.READER_TYPE_G2000, "G2000");
    }
}
