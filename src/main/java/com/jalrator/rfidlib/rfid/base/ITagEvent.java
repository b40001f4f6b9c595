/*
 * Receives tags found by inventory and data read from a tag bank.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.rfid.TagItem;

/**
 * 读写器解析出的标签和读到的数据
 */
public interface ITagEvent {
    void onRfidInventory(int type, int cmd, TagItem tag);

    void onRfidRead(int bank, byte[] epc, byte[] data, int pos);
}
