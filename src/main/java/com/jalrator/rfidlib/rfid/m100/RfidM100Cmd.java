/*
 * Builds M100 command frames and maps the reader's generic operations onto them. make_cmd wraps
 * every payload in the same envelope: head 0xBB, type 0x00, command code, two-byte big-endian
 * length, the payload, the checksum and the end byte 0x7E. The cmd_* builders lay out each payload
 * with ByteStream. The rfid_* overrides convert the base reader's units (byte positions, whole
 * dBm, bank and lock-type numbers) into the module's words, hundredths of dBm and bit masks.
 * pipe_checksum is shared with RfidM100Reader's frame check, and rfid_read leaves the bank in
 * mMemBank for that reader's reply handler.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

/**
 * M100 指令集
 * 帧结构：BB, Type(00 指令, 01 应答, 02 通知), Command, PL(2,高位在前), Parameter, Checksum, 7E
 * 校验和为 Type 到最后一个参数字节之和的低字节，如单次盘存 BB 00 22 00 00 22 7E
 */
public class RfidM100Cmd extends BaseCmd {
    private static final boolean DEBUG = false;
    private final static String TAG = "RfidM100Cmd";

    public RfidM100Cmd(BaseReader reader) {
        super(reader);
    }

    @Override
    public int rfid_get_power_max() {
        // This is the top of the range, in the same dBm unit that rfid_set_tx_power takes before
        // it scales by 100.
        return LIMIT_POWER_MAX;
    }

    @Override
    public String toText(int cmd) {
        // Any code not in the switch keeps this default text, meaning "unknown operation".
        String message = "未知操作";

        switch (cmd) {
            case CMD_M100_GET_MODULE_INFO:
                message = "读取模块信息";
                break;
            case CMD_M100_INVENTORY:
                message = "盘存标签";
                break;
            case CMD_M100_MULTI_INVENTORY:
                message = "多次盘存标签";
                break;
            case CMD_M100_STOP_MULTI_INVENTORY:
                message = "停止多次盘存";
                break;
            case CMD_M100_SET_SELECT:
                message = "设置Select参数";
                break;
            case CMD_M100_GET_SELECT:
                message = "读取Select参数";
                break;
            case CMD_M100_READ:
                message = "读标签";
                break;
            case CMD_M100_WRITE:
                message = "写标签";
                break;
            case CMD_M100_LOCK:
                message = "锁定标签";
                break;
            case CMD_M100_KILL:
                message = "灭活标签";
                break;
            case CMD_M100_SET_POWER:
                message = "设置发射功率";
                break;
            case CMD_M100_GET_POWER:
                message = "读取发射功率";
                break;
            case CMD_M100_SET_REGION:
                message = "设置工作地区";
                break;
            case CMD_M100_ERROR:
                message = "指令执行失败";
                break;
            default:
                break;
        }

        return message;
    }

    //****************************************************************************//
    //*                                常量                                        *//
    //****************************************************************************//

    static final int RFID_M100_CMD_HEAD = 0xbb;
    static final int RFID_M100_CMD_END = 0x7e;

    /**
     * Values of the type byte at offset 1. Frames built here always carry FRAME_TYPE_CMD.
     * RfidM100Reader picks tag notices by FRAME_TYPE_NOTICE and read replies by
     * FRAME_TYPE_RESPONSE.
     */
    static final int FRAME_TYPE_CMD = 0x00;
    static final int FRAME_TYPE_RESPONSE = 0x01;
    static final int FRAME_TYPE_NOTICE = 0x02;

    /**
     * Values of the command byte at offset 2. RfidM100Reader matches tag notices under
     * CMD_M100_INVENTORY, while rfid_inventory sends CMD_M100_MULTI_INVENTORY.
     */
    static final int CMD_M100_GET_MODULE_INFO = 0x03;
    static final int CMD_M100_SET_REGION = 0x07;
    static final int CMD_M100_GET_SELECT = 0x0b;
    static final int CMD_M100_SET_SELECT = 0x0c;
    static final int CMD_M100_INVENTORY = 0x22;
    static final int CMD_M100_MULTI_INVENTORY = 0x27;
    static final int CMD_M100_STOP_MULTI_INVENTORY = 0x28;
    static final int CMD_M100_READ = 0x39;
    static final int CMD_M100_WRITE = 0x49;
    static final int CMD_M100_KILL = 0x65;
    static final int CMD_M100_LOCK = 0x82;
    static final int CMD_M100_SET_POWER = 0xb6;
    static final int CMD_M100_GET_POWER = 0xb7;
    static final int CMD_M100_ERROR = 0xff;

    public static final int LIMIT_POWER_MAX = 26;

    //计算校验和(累加和的低字节)
    static byte checksum(byte[] b, int start, int len) {
        // Sums the bytes as unsigned values and keeps the low 8 bits. The loop stops at the array
        // end if start + len would run past it. For set region 1 the sum is 00 + 07 + 00 + 01 +
        // 01, giving 0x09.
        int d = 0;
        for (int i = 0; i < len && (start + i) < b.length; i++)
            d += b[start + i] & 0xff;
        return (byte) (d & 0xff);
    }

    static byte pipe_checksum(DataPipe b, int start, int len) {
        // Same sum over a DataPipe. Only bytes already in the pipe are counted, so a short pipe
        // gives the sum of what is present.
        int d = 0;
        for (int i = 0; i < len && (start + i) < b.size(); i++)
            d += b.getAt(start + i) & 0xff;
        return (byte) (d & 0xff);
    }

    private static byte[] make_cmd(int cmd, byte[] data) {
        // A null payload is sent as an empty one, so the frame is exactly 7 bytes. Example:
        // cmd_get_module_info(0) gives BB 00 03 00 01 00 04 7E.
        int len = (data != null) ? data.length : 0;
        byte[] buffer = new byte[len + 7];

        buffer[0] = (byte) RFID_M100_CMD_HEAD;
        buffer[1] = (byte) FRAME_TYPE_CMD;
        buffer[2] = (byte) cmd;
        // PL holds bits 8 to 15 of the payload length and the next byte holds bits 0 to 7. The
        // byte casts drop anything above 16 bits.
        buffer[3] = (byte) (len >> 8);
        buffer[4] = (byte) len;
        if (data != null)
            System.arraycopy(data, 0, buffer, 5, len);
        // The checksum covers len + 4 bytes starting at offset 1: type, command, both PL bytes and
        // the payload. It excludes the head.
        buffer[len + 5] = checksum(buffer, 1, len + 4);
        buffer[len + 6] = (byte) RFID_M100_CMD_END;
        return buffer;
    }

    //***********************************************************************//
    //*                        指令                                           *//
    //***********************************************************************//
    public static byte[] cmd_get_module_info(int info) {
        byte[] data = {(byte) info};
        return make_cmd(CMD_M100_GET_MODULE_INFO, data);
    }

    public static byte[] cmd_multi_inventory(int count) {
        // The payload is a fixed first byte 0x22 followed by count as two bytes, most significant
        // first. The short cast keeps only the low 16 bits of count.
        ByteStream bs = new ByteStream(3);

        bs.put(0x22);
        bs.putMsb((short) count);
        return make_cmd(CMD_M100_MULTI_INVENTORY, bs.getData());
    }

    public static byte[] cmd_stop_multi_inventory() {
        return make_cmd(CMD_M100_STOP_MULTI_INVENTORY, null);
    }

    /**
     * SelParam = Target << 5 | Action << 2 | MemBank，Ptr 和 MaskLen 以位为单位
     */
    public static byte[] cmd_set_select(int target, int action, int bank, int ptr, byte[] mask) {
        // mask must not be null; rfid_set_select passes an empty array in its place. Payload:
        // SelParam, Ptr as 4 bytes, MaskLen in bits, a zero byte, then the mask. Example: bank 1,
        // ptr 32 and a 2-byte mask give SelParam 0x01 and MaskLen 16.
        ByteStream bs = new ByteStream(7 + mask.length);

        bs.put((target << 5) | (action << 2) | bank);
        bs.putMsb(ptr);
        bs.put(mask.length * 8);
        bs.put(0);
        bs.putMsb(mask);
        return make_cmd(CMD_M100_SET_SELECT, bs.getData());
    }

    public static byte[] cmd_get_select() {
        return make_cmd(CMD_M100_GET_SELECT, null);
    }

    /**
     * SA 和 DL 以字为单位
     */
    public static byte[] cmd_read(int Password, int Bank, int Offset, int Length) {
        // The payload is 9 bytes: 4-byte access password, bank, then start address and length as
        // 16-bit words. rfid_read has already divided the caller's byte values by 2.
        ByteStream bs = new ByteStream(9);

        bs.putMsb(Password);
        bs.put(Bank);
        bs.putMsb((short) Offset);
        bs.putMsb((short) Length);
        return make_cmd(CMD_M100_READ, bs.getData());
    }

    public static byte[] cmd_write(int Password, int Bank, int Offset, byte[] Data) {
        // DL is Data.length / 2 rounded down, so 4 data bytes give DL 2. Data itself follows
        // unchanged.
        ByteStream bs = new ByteStream(9 + Data.length);

        bs.putMsb(Password);
        bs.put(Bank);
        bs.putMsb((short) Offset);
        bs.putMsb((short) (Data.length / 2));
        bs.putMsb(Data);
        return make_cmd(CMD_M100_WRITE, bs.getData());
    }

    /**
     * LD 为 10 位掩码加 10 位动作，每个存储区两位，顺序为灭活密码、访问密码、EPC、TID、用户区
     */
    public static byte[] cmd_lock(int Password, int LockData) {
        // LD fits in 3 bytes: bits 16 to 23 first, then the low 16 bits. The 20 used bits come
        // from rfid_lock.
        ByteStream bs = new ByteStream(7);

        bs.putMsb(Password);
        bs.put(LockData >> 16);
        bs.putMsb((short) LockData);
        return make_cmd(CMD_M100_LOCK, bs.getData());
    }

    public static byte[] cmd_kill(int KillPassword) {
        // The payload is only the 4-byte kill password.
        ByteStream bs = new ByteStream(4);

        bs.putMsb(KillPassword);
        return make_cmd(CMD_M100_KILL, bs.getData());
    }

    public static byte[] cmd_set_power(int power) {
        // power is already in hundredths of dBm, so 26 dBm arrives as 2600 and is sent as 0A 28.
        ByteStream bs = new ByteStream(2);

        bs.putMsb((short) power);
        return make_cmd(CMD_M100_SET_POWER, bs.getData());
    }

    public static byte[] cmd_get_power() {
        return make_cmd(CMD_M100_GET_POWER, null);
    }

    public static byte[] cmd_set_region(int region) {
        byte[] data = {(byte) region};
        return make_cmd(CMD_M100_SET_REGION, data);
    }

    //***********************************************************************//
    //*                        读写器标准指令集                                 *//
    //***********************************************************************//
    @Override
    public byte[] rfid_init() {
        // 读取硬件版本
        return cmd_get_module_info(0);
    }

    @Override
    public byte[] rfid_reset() {
        // Reset sends the same stop-inventory frame as rfid_stop.
        return cmd_stop_multi_inventory();
    }

    @Override
    public byte[] rfid_inventory(int n) {
        // Both inventory entry points send one multi-inventory command with n as its count.
        return cmd_multi_inventory(n);
    }

    @Override
    public byte[] rfid_ninventory(int n) {
        return cmd_multi_inventory(n);
    }

    @Override
    public byte[] rfid_stop() {
        return cmd_stop_multi_inventory();
    }

    @Override
    public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask) {
        // Pos 为字节位置；没有掩码时 MaskLen 为 0，匹配所有标签
        return cmd_set_select(0, 0, Bank, Pos * 8, (Mask != null) ? Mask : new byte[0]);
    }

    @Override
    public byte[] rfid_get_select() {
        return cmd_get_select();
    }

    @Override
    public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
        // RfidM100Reader.onFrame labels read replies with this bank, so it must be set before the
        // reply arrives. A later rfid_read replaces it. Example: Pos 4 and Len 8 give SA 2 and DL
        // 4; odd values round down.
        mMemBank = Bank;
        // 与 R2000 相同，字节位置和长度折算为字
        return cmd_read(Password, Bank, Pos / 2, Len / 2);
    }

    @Override
    public byte[] rfid_write(int Password, int Bank, int Pos, byte data[]) {
        // Unlike rfid_read, this leaves mMemBank unchanged.
        return cmd_write(Password, Bank, Pos / 2, data);
    }

    @Override
    public byte[] rfid_lock(int Password, int Bank, int lockType) {
        // Bank: 1 用户区, 2 TID, 3 EPC, 4 访问密码, 5 灭活密码
        // lockType: 0 开放, 1 锁定, 2 永久开放, 3 永久锁定；动作的两位为 (写密码, 永久锁定)
        int shift = (Bank - 1) * 2;
        // lockType bit 0 becomes the write-password bit and bit 1 becomes the permanent bit. So 1
        // gives action 2, 2 gives 1 and 3 gives 3.
        int action = ((lockType & 1) << 1) | ((lockType >> 1) & 1);
        // Example: EPC (Bank 3) with lockType 1 gives shift 4 and action 2, so LD = 0xC000 | 0x20
        // = 0xC020, sent as 00 C0 20.
        return cmd_lock(Password, (3 << (shift + 10)) | (action << shift));
    }

    @Override
    public byte[] rfid_kill(int Password) {
        return cmd_kill(Password);
    }

    @Override
    public byte[] rfid_set_tx_power(int power) {
        // 单位 dBm，指令中为 dBm * 100
        return cmd_set_power(power * 100);
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return cmd_get_power();
    }

    @Override
    public byte[] rfid_set_region(int region) {
        return cmd_set_region(region);
    }
}
