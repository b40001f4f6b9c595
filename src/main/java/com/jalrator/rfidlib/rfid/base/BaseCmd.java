/*
 * Base command builder for a reader: each rfid_* method returns the bytes to send for one
 * operation, and this base returns null for every command, 0 for maximum power and empty text for
 * command names. Reader-specific subclasses override the commands their chip supports and keep a
 * link back to their reader.
 */
package com.jalrator.rfidlib.rfid.base;

/**
 * 读写器标准指令集。没有该指令的读写器返回 null，RfidSystem.portWrite 不发送 null。
 */
public class BaseCmd {
    // 读写器地址，如 a0 04 01 74 00 中的 01
    protected static byte mAddress = 0x01;
    /**
     * The reader this command set builds frames for.
     */
    protected BaseReader reader;
    /**
     * Inventory mode for subclasses; this base never reads it.
     */
    protected int inventoryType = 0;
    // 最后一次读操作的存储区，解析读应答时使用
    public int mMemBank = 0;

    public BaseCmd(BaseReader reader) {
        this.reader = reader;
    }

    /**
     * Maximum transmit power; 0 here.
     */
    public int rfid_get_power_max() {
        return 0;
    }

    /**
     * Name of a command code for logs; empty here.
     */
    public String toText(int cmd) {
        return "";
    }

    public byte[] rfid_init() {
        return null;
    }

    public byte[] rfid_reset() {
        return null;
    }

    /**
     * Inventory command for n rounds; null here.
     */
    public byte[] rfid_inventory(int n) {
        return null;
    }

    public byte[] rfid_ninventory(int n) {
        return null;
    }

    public byte[] rfid_stop() {
        return null;
    }

    /**
     * Selection mask on a memory bank at a position; null here.
     */
    public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask) {
        return null;
    }

    public byte[] rfid_get_select() {
        return null;
    }

    /**
     * Read of Len units from Bank at Pos with an access password; null here.
     */
    public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
        return null;
    }

    public byte[] rfid_write(int Password, int Bank, int Pos, byte data[]) {
        return null;
    }

    public byte[] rfid_lock(int Password, int Bank, int lockType) {
        return null;
    }

    public byte[] rfid_kill(int Password) {
        return null;
    }

    public byte[] rfid_set_tx_power(int power) {
        return null;
    }

    public byte[] rfid_get_tx_power() {
        return null;
    }

    public byte[] rfid_set_gpio(int gpio, int hilo) {
        return null;
    }

    public byte[] rfid_set_region(int region) {
        return null;
    }

    public byte[] rfid_set_antenna(int ant) {
        return null;
    }
}
