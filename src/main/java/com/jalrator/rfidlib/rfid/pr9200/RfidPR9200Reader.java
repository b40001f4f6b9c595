/*
 * Stand-in: this library holds no command set for the PR9200 chip. The reader has its type, name,
 * channels and settings; its commands answer null and it drops every byte it receives.
 */
package com.jalrator.rfidlib.rfid.pr9200;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidPR9200Reader extends BaseReader {
    public RfidPR9200Reader(ITagEvent tagEvent, int channels) {
        super(tagEvent, channels, EReaderType.READER_TYPE_PR9200, "PR9200");
    }
}
