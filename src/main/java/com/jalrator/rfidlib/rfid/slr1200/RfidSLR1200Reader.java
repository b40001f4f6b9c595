/*
 * Stand-in: this library holds no command set for the SLR1200 chip. The reader has its type, name,
 * channels and settings; its commands answer null and it drops every byte it receives.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidSLR1200Reader extends BaseReader {
    public RfidSLR1200Reader(ITagEvent tagEvent, int channels) {
        super(tagEvent, channels, EReaderType.READER_TYPE_SLR1200, "SLR1200");
    }
}
