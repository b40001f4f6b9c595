/*
 * Stand-in: this library holds no command set for the SLR5300 chip. The reader has its type, name,
 * channels and settings; its commands answer null and it drops every byte it receives.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidSLR5300Reader extends BaseReader {
    public RfidSLR5300Reader(ITagEvent tagEvent, int channels) {
        super(tagEvent, channels, EReaderType.READER_TYPE_SLR5300, "SLR5300");
    }
}
