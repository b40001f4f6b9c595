/*
 * Builds the byte frames that drive an RFID reader and maps the generic reader operations of
 * BaseCmd onto them. Each static cmd_* builder packs its arguments into a payload, using a plain
 * array or a ByteStream. It then hands the payload to make_cmd, which wraps it as head 0xa0,
 * length, address, command code, payload and a two's-complement checksum. The rfid_* overrides
 * choose a builder and read their settings from the BaseReader passed to the constructor. The
 * shared state is the static mAddress, written into every frame; inventoryType, which decides the
 * frames for inventory and stop; and mMemBank, which rfid_read records.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

public class RfidR2KCmd extends BaseCmd {
    private static final boolean DEBUG = false;
    private final static String TAG = "RfidR2KCmd";

    /**
     * Setting inventoryType to 2 here means rfid_inventory starts in the channel-count-driven
     * branch, and rfid_stop answers with a one-round real-time inventory instead of a reset.
     */
    public RfidR2KCmd(BaseReader reader) {
        super(reader);
        inventoryType = 2;
    }

    @Override
    public int rfid_get_power_max() {
        // The fixed ceiling of 33 from LIMIT_POWER_MAX, the same for every reader this class
        // drives.
        return LIMIT_POWER_MAX;
    }

    @Override
    public String toText(int cmd) {
        // Maps a command code to a Chinese label, and any code without a case keeps this default.
        // The cases compare against the int constants, so callers must pass the unsigned code:
        // 0x89 matches, but a sign-extended byte such as (byte) 0x89, which is -119, falls through
        // to the default.
        String message = "未知操作";

        switch (cmd) {
            case RfidR2KCmd.CMD_R2K_RESET:
                message = "复位读写器";
                break;
            case RfidR2KCmd.CMD_R2K_INVENTORY:
                message = "盘存标签";
                break;
            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY:
                message = "实时盘存标签";
                break;

            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
                message = "快速轮询多个天线盘存标签";
                break;
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                message = "自定义Session和Target盘存";
                break;
            case RfidR2KCmd.CMD_R2K_READ:
                message = "读标签";
                break;
            case RfidR2KCmd.CMD_R2K_BLOCK_WRITE:
                message = "写标签";
                break;
            case RfidR2KCmd.CMD_R2K_LOCK:
                message = "锁定标签";
                break;
            case RfidR2KCmd.CMD_R2K_KILL:
                message = "灭活标签";
                break;
            //ISO 18000-6B
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_INVENTORY:
                message = "盘存18000-6B标签";
                break;
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_READ_TAG:
                message = "读18000-6B标签";
                break;
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_WRITE_TAG:
                message = "写18000-6B标签";
                break;
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_LOCK_TAG:
                message = "锁定18000-6B标签";
                break;
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG:
                message = "查询18000-6B标签";
                break;
            case RfidR2KCmd.CMD_R2K_SET_ACCESS_EPC_MATCH:
                message = "匹配ACCESS操作的EPC号";
                break;
            case RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH:
                message = "查询匹配的EPC状态";
                break;
            case RfidR2KCmd.CMD_R2K_READ_GPIO_VALUE:
                message = "读取GPIO电平";
                break;

            case RfidR2KCmd.CMD_R2K_WRITE_GPIO_VALUE:
                message = "设置GPIO电平";
                break;
            case RfidR2KCmd.CMD_R2K_SET_ANT_CONNECTION_DETECTOR:
                message = "设置天线连接检测器状态";
                break;
            case RfidR2KCmd.CMD_R2K_GET_ANT_CONNECTION_DETECTOR:
                message = "读取天线连接检测器状态";
                break;

            case RfidR2KCmd.CMD_R2K_GET_RF_PORT_RETURN_LOSS:
                message = "测量天线端口的回波损耗";
                break;
            case RfidR2KCmd.CMD_R2K_SET_BEEPER_MODE:
                message = "设置蜂鸣器状态";
                break;
            case RfidR2KCmd.CMD_R2K_SET_FREQUENCY_REGION:
                message = "设置读写器工作频率范围";
                break;
            case RfidR2KCmd.CMD_R2K_GET_READER_TEMPERATURE:
                message = "查询当前设备的工作温度";
                break;
            case RfidR2KCmd.CMD_R2K_GET_FREQUENCY_REGION:
                message = "查询读写器工作频率范围";
                break;
            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER:
                message = "提取标签数据保留缓存备份";
                break;
            case RfidR2KCmd.CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER:
                message = "提取标签数据并删除缓存";
                break;
            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT:
                message = "查询缓存中已读标签个数";
                break;
            case RfidR2KCmd.CMD_R2K_RESET_INVENTORY_BUFFER:
                message = "清空标签数据缓存";
                break;
            case RfidR2KCmd.CMD_R2K_GET_FIRMWARE_VERSION:
                message = "读取读写器固件版本";
                break;
            case RfidR2KCmd.CMD_R2K_SET_READER_ADDRESS:
                message = "设置读写器地址";
                break;
            case RfidR2KCmd.CMD_R2K_SET_WORK_ANTENNA:
                message = "设置读写器工作天线";
                break;
            case RfidR2KCmd.CMD_R2K_GET_WORK_ANTENNA:
                message = "查询当前天线工作天线";
                break;
            case RfidR2KCmd.CMD_R2K_SET_UART_BAUDRATE:
                message = "设置串口通讯波特率";
                break;
            case RfidR2KCmd.CMD_R2K_SET_OUTPUT_POWER:
                message = "设置读写器射频输出功率";
                break;
            case RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER:
                message = "查询读写器当前输出功率";
                break;
            case RfidR2KCmd.CMD_R2K_SET_TEMPORARY_OUTPUT_POWER:
                message = "设置读写器临时射频输出功率";
                break;
            case RfidR2KCmd.CMD_R2K_SET_READER_IDENTIFIER:
                message = "设置读写器识别码";
                break;
            case RfidR2KCmd.CMD_R2K_GET_READER_IDENTIFIER:
                message = "读取读写器识别码";
                break;

            case RfidR2KCmd.CMD_R2K_SET_RF_LINK_PROFILE:
                message = "设置射频链路的通讯速率";
                break;
            case RfidR2KCmd.CMD_R2K_GET_RF_LINK_PROFILE:
                message = "读取射频链路的通讯速率";
                break;

            case RfidR2KCmd.CMD_R2K_SET_IMPINJ_FAST_TID:
                message = "设置Monza标签快速读TID(不保存)";
                break;
            case RfidR2KCmd.CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID:
                message = "设置Monza标签快速读TID";
                break;
            case RfidR2KCmd.CMD_R2K_GET_IMPINJ_FAST_TID:
                message = "查询当前的快速TID设置";
                break;
            default:
                break;
        }

        return message;
    }

    //****************************************************************************//
    //*                                常量                                        *//
    //****************************************************************************//

    static final int RFID_R2K_CMD_HEAD = 0xa0;

    //无效天线号
    private static final int RFID_INVALID_ANT = 0x7f;

    //读写器通用接口
    static final int CMD_R2K_RESET = 0x70;
    /**
     * Each code below is narrowed to one byte by make_cmd and becomes the fourth byte of the
     * frame, right after the address; toText switches on these same values.
     */
    static final int CMD_R2K_SET_UART_BAUDRATE = 0x71;
    static final int CMD_R2K_GET_FIRMWARE_VERSION = 0x72;
    static final int CMD_R2K_SET_READER_ADDRESS = 0x73;
    static final int CMD_R2K_SET_WORK_ANTENNA = 0x74;
    static final int CMD_R2K_GET_WORK_ANTENNA = 0x75;
    static final int CMD_R2K_SET_OUTPUT_POWER = 0x76;
    static final int CMD_R2K_GET_OUTPUT_POWER = 0x77;
    static final int CMD_R2K_SET_FREQUENCY_REGION = 0x78;
    static final int CMD_R2K_GET_FREQUENCY_REGION = 0x79;
    static final int CMD_R2K_SET_BEEPER_MODE = 0x7a;
    static final int CMD_R2K_GET_READER_TEMPERATURE = 0x7b;

    static final int CMD_R2K_READ_GPIO_VALUE = 0x60;
    static final int CMD_R2K_WRITE_GPIO_VALUE = 0x61;
    static final int CMD_R2K_SET_ANT_CONNECTION_DETECTOR = 0x62;
    static final int CMD_R2K_GET_ANT_CONNECTION_DETECTOR = 0x63;

    static final int CMD_R2K_SET_TEMPORARY_OUTPUT_POWER = 0x66;
    static final int CMD_R2K_SET_READER_IDENTIFIER = 0x67;
    static final int CMD_R2K_GET_READER_IDENTIFIER = 0x68;

    static final int CMD_R2K_SET_RF_LINK_PROFILE = 0x69;
    static final int CMD_R2K_GET_RF_LINK_PROFILE = 0x6a;
    static final int CMD_R2K_GET_RF_PORT_RETURN_LOSS = 0x7e;

    //EPC_C1G2标签操作接口
    static final int CMD_R2K_INVENTORY = 0x80;
    static final int CMD_R2K_READ = 0x81;
    static final int CMD_R2K_WRITE = 0x82;
    static final int CMD_R2K_BLOCK_WRITE = 0x94;

    static final int CMD_R2K_LOCK = 0x83;
    static final int CMD_R2K_KILL = 0x84;
    static final int CMD_R2K_SET_ACCESS_EPC_MATCH = 0x85;
    static final int CMD_R2K_GET_ACCESS_EPC_MATCH = 0x86;
    static final int CMD_R2K_REAL_TIME_INVENTORY = 0x89;

    static final int CMD_R2K_FAST_SWITCH_ANT_INVENTORY = 0x8a;
    static final int CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY = 0x8b;

    //Monza系列专用
    static final int CMD_R2K_SET_IMPINJ_FAST_TID = 0x8c;
    static final int CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID = 0x8d;
    static final int CMD_R2K_GET_IMPINJ_FAST_TID = 0x8e;

    //ISO 18000-6B接口
    static final int CMD_R2K_ISO18000_6B_INVENTORY = 0xb0;
    static final int CMD_R2K_ISO18000_6B_READ_TAG = 0xb1;
    static final int CMD_R2K_ISO18000_6B_WRITE_TAG = 0xb2;
    static final int CMD_R2K_ISO18000_6B_LOCK_TAG = 0xb3;
    static final int CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG = 0xb4;

    //缓存接口
    static final int CMD_R2K_GET_INVENTORY_BUFFER = 0x90;
    static final int CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER = 0x91;
    static final int CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT = 0x92;
    static final int CMD_R2K_RESET_INVENTORY_BUFFER = 0x93;

    /**
     * Reported by rfid_get_power_max; the power builders below send their arguments as given, one
     * byte each.
     */
    public static final int LIMIT_POWER_MAX = 33;


    //计算校验和(补码)
    static byte checksum(byte[] b, int start, int len) {
        int i, d = 0;

        for (i = 0; i < len && (start + i) < b.length; i++)
            d += b[start + i] & 0xff;
        return (byte) ((~d + 1) & 0xff);
    }

    /**
     * Applies the same sum-and-negate rule to bytes held in a DataPipe, reading them through
     * size() and getAt() and stopping at the pipe's size.
     */
    static byte pipe_checksum(DataPipe b, int start, int len) {
        int i, d = 0;

        for (i = 0; i < len && (start + i) < b.size(); i++)
            d += b.getAt(start + i) & 0xff;
        return (byte) ((~d + 1) & 0xff);
    }

    /**
     * Lays the frame out as head, length, address, cmd, len payload bytes and the checksum, so the
     * buffer is len + 5 long. The length byte len + 3 counts address, cmd, payload and checksum,
     * but not the head or itself. Example: 2 payload bytes give a 7-byte buffer with length byte 5
     * and the checksum at index 6.
     */
    private static byte[] make_cmd(byte address, byte cmd, byte[] array, int start, int len) {
        int pos = 0;
        byte buffer[] = new byte[len + 5];

        buffer[pos++] = (byte) RFID_R2K_CMD_HEAD;
        buffer[pos++] = (byte) (len + 3);
        buffer[pos++] = address;
        buffer[pos++] = cmd;
        // A null array leaves the payload slots zero. If the array is shorter than len, the copy
        // stops at its end and the remaining slots stay zero, while the length byte still reports
        // len.
        if (array != null) {
            for (int i = 0; i < len && (start + i) < array.length; i++)
                buffer[pos++] = array[start + i];
        }
        // The checksum covers everything before it, head included (indices 0 through len + 3), and
        // fills the last slot.
        buffer[pos] = checksum(buffer, 0, len + 4);
        return buffer;
    }

    /**
     * Takes the address from the static mAddress, so every frame built afterward carries whatever
     * address it holds at call time. A null payload gives a bare 5-byte frame whose length byte is
     * 3.
     */
    private static byte[] make_cmd(int cmd, byte data[]) {
        if (data != null)
            return make_cmd(mAddress, (byte) (cmd & 0xff), data, 0, data.length);
        else
            return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
    }

    private static byte[] make_cmd(int cmd) {
        return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
    }

    //***********************************************************************//
    //*                        AUTO   COMMAND                               *//
    //***********************************************************************//
    public static byte[] cmd_reset() {
        return make_cmd(CMD_R2K_RESET, null);
    }

    public static byte[] cmd_set_uart_baudrate(int baud) {
        // The baud argument is narrowed to a single code byte; rfid_init sends code 4.
        byte data[] = {(byte) baud};

        return make_cmd(CMD_R2K_SET_UART_BAUDRATE, data);
    }

    public static byte[] cmd_get_firmware_version() {
        return make_cmd(CMD_R2K_GET_FIRMWARE_VERSION, null);
    }

    public static byte[] cmd_set_reader_address(int address) {
        byte[] data = {(byte) address};
        return make_cmd(CMD_R2K_SET_READER_ADDRESS, data);
    }

    public static byte[] cmd_set_work_antenna(int antenna) {
        byte[] data = {(byte) antenna};
        return make_cmd(CMD_R2K_SET_WORK_ANTENNA, data);
    }

    public static byte[] cmd_get_work_antenna() {
        return make_cmd(CMD_R2K_GET_WORK_ANTENNA, null);
    }

    public static byte[] cmd_set_output_power(int power) {
        // The single-power form sends one byte. The 4- and 8-value forms below reuse the same
        // command code with one byte per value, so only the payload length (1, 4 or 8) tells them
        // apart.
        byte[] data = {(byte) power};
        return make_cmd(CMD_R2K_SET_OUTPUT_POWER, data);
    }

    public static byte[] cmd_set_output_power4(int power1, int power2, int power3, int power4) {
        byte[] data = {(byte) power1, (byte) power2, (byte) power3, (byte) power4};
        return make_cmd(CMD_R2K_SET_OUTPUT_POWER, data);
    }

    public static byte[] cmd_set_output_power8(int power1, int power2, int power3, int power4, int power5,
                                               int power6, int power7, int power8) {
        byte[] data = {(byte) power1, (byte) power2, (byte) power3, (byte) power4, (byte) power5, (byte) power6, (byte) power7, (byte) power8};
        return make_cmd(CMD_R2K_SET_OUTPUT_POWER, data);
    }


    public static byte[] cmd_get_output_power() {
        return make_cmd(CMD_R2K_GET_OUTPUT_POWER, null);
    }

    public static byte[] cmd_set_frequency_region(int region, int start_freq, int end_freq) {
        // The payload is three single bytes in order: region, start frequency, end frequency; each
        // value above 255 keeps only its low byte.
        byte[] data = {(byte) region, (byte) start_freq, (byte) end_freq};
        return make_cmd(CMD_R2K_SET_FREQUENCY_REGION, data);
    }

    public static byte[] cmd_set_beeper_mode(int mode) {
        byte[] data = {(byte) mode};
        return make_cmd(CMD_R2K_SET_BEEPER_MODE, data);
    }


    public static byte[] cmd_get_reader_temperature() {
        return make_cmd(CMD_R2K_GET_READER_TEMPERATURE, null);
    }

    public static byte[] cmd_read_gpio_value() {
        return make_cmd(CMD_R2K_READ_GPIO_VALUE, null);
    }

    public static byte[] cmd_write_gpio_value(int Gpio, int Value) {
        // The GPIO number comes first and the level second, each as one byte.
        byte[] data = {(byte) Gpio, (byte) Value};
        return make_cmd(CMD_R2K_WRITE_GPIO_VALUE, data);
    }

    public static byte[] cmd_set_ant_connection_detector(int DetectorSensitivity) {
        byte[] data = {(byte) DetectorSensitivity};
        return make_cmd(CMD_R2K_SET_ANT_CONNECTION_DETECTOR, data);
    }

    public static byte[] cmd_set_temporary_output_power(int power) {
        byte[] data = {(byte) power};
        return make_cmd(CMD_R2K_SET_TEMPORARY_OUTPUT_POWER, data);
    }

    public static byte[] cmd_set_reader_identifier(byte[] ReaderIdentifier) {
        // The identifier bytes are sent as the whole payload; null yields a frame with no payload.
        return make_cmd(CMD_R2K_SET_READER_IDENTIFIER, ReaderIdentifier);
    }

    public static byte[] cmd_get_reader_identifier() {
        return make_cmd(CMD_R2K_GET_READER_IDENTIFIER, null);
    }

    public static byte[] cmd_set_rf_link_profile(int ProfileID) {
        byte[] data = {(byte) ProfileID};
        return make_cmd(CMD_R2K_SET_RF_LINK_PROFILE, data);
    }

    public static byte[] cmd_get_rf_link_profile() {
        return make_cmd(CMD_R2K_GET_RF_LINK_PROFILE, null);
    }

    public static byte[] cmd_get_rf_port_return_loss() {
        return make_cmd(CMD_R2K_GET_RF_PORT_RETURN_LOSS, null);
    }

    public static byte[] cmd_get_inventory_buffer(int repeat) {
        ByteStream bs = new ByteStream(0);

        // The repeat count goes in as one byte, so 256 wraps to 0. The no-argument overload
        // further down sends the same code with an empty payload.
        bs.putMsb((byte) repeat);

        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER, bs.getData());
    }

    public static byte[] cmd_read(int Password, byte Bank, byte Offset, byte Length) {
        // The field order is Bank, Offset, Length and then Password, whereas cmd_write and
        // cmd_lock put Password first. Offset and Length arrive here already converted to words by
        // rfid_read.
        ByteStream bs = new ByteStream(0);

        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Length);
        bs.putMsb(Password);
        return make_cmd(CMD_R2K_READ, bs.getData());
    }

    /**
     * This is sent with the block-write code 0x94, and CMD_R2K_WRITE is not used in this file.
     * Offset and Length are word values, as rfid_write passes them.
     */
    public static byte[] cmd_write(int Password, byte Bank, byte Offset, byte Length, byte[] Data) {
        // Data is dereferenced for the capacity, so it must be non-null. The payload is Password,
        // Bank, Offset and Length, followed by the data bytes.
        ByteStream bs = new ByteStream(7 + Data.length);

        bs.putMsb(Password);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Length);
        bs.putMsb(Data);
        return make_cmd(CMD_R2K_BLOCK_WRITE, bs.getData());
    }

    public static byte[] cmd_lock(int Password, byte Bank, byte LockType) {
        // The payload is the access password, then the bank byte, then the lock type byte.
        ByteStream bs = new ByteStream(6);

        bs.putMsb(Password);
        bs.putMsb(Bank);
        bs.putMsb(LockType);
        return make_cmd(CMD_R2K_LOCK, bs.getData());
    }


    public static byte[] cmd_kill(int KillPassword) {
        // The payload holds only the kill password.
        ByteStream bs = new ByteStream(4);

        bs.putMsb(KillPassword);
        return make_cmd(CMD_R2K_KILL, bs.getData());
    }

    public static byte[] cmd_set_access_epc_match(byte mode, byte[] epc) {
        // With an EPC, the payload is the mode, a one-byte EPC length and the EPC, so lengths
        // above 255 wrap in that byte. Without one, it is the mode plus a zero length.
        // rfid_set_select uses mode 0 with a mask and mode 1 with none.
        if (epc != null) {
            ByteStream bs = new ByteStream(2 + epc.length);

            bs.putMsb(mode);
            bs.putMsb((byte) epc.length);
            bs.putMsb(epc);
            return make_cmd(CMD_R2K_SET_ACCESS_EPC_MATCH, bs.getData());
        } else {
            ByteStream bs = new ByteStream(2);
            bs.putMsb(mode);
            bs.putMsb((byte) 0);
            return make_cmd(CMD_R2K_SET_ACCESS_EPC_MATCH, bs.getData());
        }
    }

    public static byte[] cmd_get_access_epc_match() {
        return make_cmd(CMD_R2K_GET_ACCESS_EPC_MATCH, null);
    }

    public static byte[] cmd_real_time_inventory(int repeat) {
        ByteStream bs = new ByteStream(0);

        // The repeat count is a single byte; rfid_stop sends this frame with a repeat of 1.
        bs.putMsb((byte) repeat);
        return make_cmd(CMD_R2K_REAL_TIME_INVENTORY, bs.getData());
    }

    public static byte[] cmd_fast_switch_ant_inventory(int A, int Astay, int B, int Bstay,
                                                       int C, int Cstay, int D, int Dstay, int Interval, int Repeat) {
        // The payload is four antenna/stay pairs followed by interval and repeat, one byte each.
        // That makes 10 payload bytes, a 15-byte frame and a length byte of 13.
        ByteStream bs = new ByteStream(0);

        bs.putMsb((byte) A);
        bs.putMsb((byte) Astay);
        bs.putMsb((byte) B);
        bs.putMsb((byte) Bstay);
        bs.putMsb((byte) C);
        bs.putMsb((byte) Cstay);
        bs.putMsb((byte) D);
        bs.putMsb((byte) Dstay);
        bs.putMsb((byte) Interval);
        bs.putMsb((byte) Repeat);
        return make_cmd(CMD_R2K_FAST_SWITCH_ANT_INVENTORY, bs.getData());
    }

    public static byte[] cmd_fast_switch_ant_inventory8(int A, int Astay, int B, int Bstay,
                                                        int C, int Cstay, int D, int Dstay,
                                                        int E, int Estay, int F, int Fstay,
                                                        int G, int Gstay, int H, int Hstay,
                                                        int Interval, int Repeat) {
        // The same layout with eight antenna/stay pairs gives 18 payload bytes, a 23-byte frame
        // and a length byte of 21, sent under the same code as the 4-antenna form.
        ByteStream bs = new ByteStream(0);

        bs.putMsb((byte) A);
        bs.putMsb((byte) Astay);
        bs.putMsb((byte) B);
        bs.putMsb((byte) Bstay);
        bs.putMsb((byte) C);
        bs.putMsb((byte) Cstay);
        bs.putMsb((byte) D);
        bs.putMsb((byte) Dstay);
        bs.putMsb((byte) E);
        bs.putMsb((byte) Estay);
        bs.putMsb((byte) F);
        bs.putMsb((byte) Fstay);
        bs.putMsb((byte) G);
        bs.putMsb((byte) Gstay);
        bs.putMsb((byte) H);
        bs.putMsb((byte) Hstay);
        bs.putMsb((byte) Interval);
        bs.putMsb((byte) Repeat);
        return make_cmd(CMD_R2K_FAST_SWITCH_ANT_INVENTORY, bs.getData());
    }

    public static byte[] cmd_customized_session_target_inventory(int session, int target, int repeat) {
        // The payload is session, target and repeat, one byte each.
        ByteStream bs = new ByteStream(3);

        bs.putMsb((byte) session);
        bs.putMsb((byte) target);
        bs.putMsb((byte) repeat);
        return make_cmd(CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY, bs.getData());
    }

    public static byte[] cmd_set_impinj_fast_tid(int fastTID) {
        ByteStream bs = new ByteStream(1);

        // The set-only and set-and-save variants send the same one-byte payload and differ only in
        // command code.
        bs.putMsb((byte) fastTID);
        return make_cmd(CMD_R2K_SET_IMPINJ_FAST_TID, bs.getData());
    }

    public static byte[] cmd_set_and_save_impinj_fast_tid(int fastTID) {
        ByteStream bs = new ByteStream(1);

        bs.putMsb((byte) fastTID);
        return make_cmd(CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID, bs.getData());
    }


    public static byte[] cmd_get_impinj_fast_tid() {
        return make_cmd(CMD_R2K_GET_IMPINJ_FAST_TID, null);
    }

    public static byte[] cmd_iso18000_6b_inventory() {
        return make_cmd(CMD_R2K_ISO18000_6B_INVENTORY, null);
    }

    public static byte[] cmd_iso18000_6b_read(byte[] UID, int StartAddress, int Length) {
        // The UID bytes come first, followed by start address and length as shorts, so values
        // above 65535 are truncated. UID must be non-null because its length sizes the stream.
        ByteStream bs = new ByteStream(UID.length + 4);

        bs.putMsb(UID);
        bs.putMsb((short) StartAddress);
        bs.putMsb((short) Length);
        return make_cmd(CMD_R2K_ISO18000_6B_READ_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_write(byte[] UID, int StartAddress, int Length, byte[] Data) {
        ByteStream bs = new ByteStream(UID.length + 4 + Data.length);

        // The layout matches the read frame, with the data bytes appended after the length field.
        bs.putMsb(UID);
        bs.putMsb((short) StartAddress);
        bs.putMsb((short) Length);
        bs.putMsb(Data);
        return make_cmd(CMD_R2K_ISO18000_6B_WRITE_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_lock(byte[] UID, int LockAddress) {
        ByteStream bs = new ByteStream(1);

        // The UID is followed by the lock address as a short; the query builder below uses the
        // identical payload under a different code.
        bs.putMsb(UID);
        bs.putMsb((short) LockAddress);
        return make_cmd(CMD_R2K_ISO18000_6B_LOCK_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_query_lock(byte[] UID, int LockAddress) {
        ByteStream bs = new ByteStream(1);

        bs.putMsb(UID);
        bs.putMsb((short) LockAddress);
        return make_cmd(CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG, bs.getData());
    }

    public static byte[] cmd_get_inventory_buffer() {
        // This shares the code of the repeat overload above but sends no repeat byte.
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER, null);
    }

    public static byte[] cmd_get_and_reset_inventory_buffer() {
        return make_cmd(CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER, null);
    }

    public static byte[] cmd_get_inventory_buffer_tag_count() {
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT, null);
    }

    public static byte[] cmd_reset_inventory_buffer() {
        return make_cmd(CMD_R2K_RESET_INVENTORY_BUFFER, null);
    }

    //***********************************************************************//
    //*                        读写器标准指令集                                 *//
    //***********************************************************************//
    @Override
    public byte[] rfid_init() {
        // Initialisation is just the baud-rate frame with code 4; no other setup frame is built
        // here.
        return cmd_set_uart_baudrate(4);
    }

    @Override
    public byte[] rfid_reset() {
        return cmd_reset();
    }

    @Override
    public byte[] rfid_inventory(int n) {
        // Unlisted inventoryType values fall through default into case 0 and send a real-time
        // inventory with n as the repeat count.
        switch (inventoryType) {
            default:
            case 0:
                return cmd_real_time_inventory(n);

            case 1:
                // Case 1 always uses the session settings, without checking session_onoff as the
                // case-2 fallback does.
                return cmd_customized_session_target_inventory(reader.set.session_mode, reader.set.session_target, n);

            case 2:
                // Each slot carries the antenna index when checkAntennas approves it, and 0x7f
                // when it does not, and each stay is inventory_times. Example: on a 4-channel
                // reader with antennas 0 and 2 selected, the slots read 0, 0x7f, 2, 0x7f, followed
                // by sw_interval and n.
                if (reader.getChannels() == 4) {
                    return cmd_fast_switch_ant_inventory(
                            reader.checkAntennas(0) ? 0 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(1) ? 1 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(2) ? 2 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(3) ? 3 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.set.sw_interval, n);
                } else if (reader.getChannels() == 8) {
                    return cmd_fast_switch_ant_inventory8(
                            reader.checkAntennas(0) ? 0 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(1) ? 1 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(2) ? 2 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(3) ? 3 : RFID_INVALID_ANT, reader.set.inventory_times,

                            reader.checkAntennas(4) ? 4 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(5) ? 5 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(6) ? 6 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.checkAntennas(7) ? 7 : RFID_INVALID_ANT, reader.set.inventory_times,
                            reader.set.sw_interval, n);
                } else {
                    // Readers reporting any channel count other than 4 or 8 fall back to the
                    // session-target frame when session_onoff is set, or to a plain real-time
                    // inventory otherwise.
                    if (reader.set.session_onoff) {
                        return cmd_customized_session_target_inventory(reader.set.session_mode, reader.set.session_target, n);
                    } else {
                        return cmd_real_time_inventory(n);
                    }
                }

            case 3:
                // Case 3 ignores n and asks the reader to hand over and clear its buffered tags.
                return cmd_get_and_reset_inventory_buffer();
        }
    }

    @Override
    public byte[] rfid_ninventory(int n) {
        // Builds exactly the same frame as rfid_inventory.
        return rfid_inventory(n);
    }

    @Override
    public byte[] rfid_stop() {
        // The stop frame depends on inventoryType. Type 2 gets a real-time inventory with a repeat
        // of 1, which is a single round. All other types get a reset frame.
        if (inventoryType == 2) {
            return cmd_real_time_inventory(1);
        } else {
            return cmd_reset();
        }
    }

    @Override
    public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask) {
        // An EPC-match filter is set only for bank 1 with a non-null mask. Every other bank, or a
        // null mask, sends mode 1 with an empty EPC.
        if (Bank == 1 && Mask != null) {
            return cmd_set_access_epc_match((byte) 0, Mask);
        } else {
            return cmd_set_access_epc_match((byte) 1, null);
        }
    }

    @Override
    public byte[] rfid_get_select() {
        return cmd_get_access_epc_match();
    }


    @Override
    public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
        // Bank is recorded in mMemBank, and Pos and Len are halved from bytes to words. Example:
        // Pos 4 and Len 12 give word offset 2 and 6 words. Odd values round down, so Len 5 asks
        // for 2 words.
        mMemBank = Bank;
        return cmd_read(Password, (byte) Bank, (byte) (Pos / 2), (byte) (Len / 2));
    }

    @Override
    public byte[] rfid_write(int Password, int Bank, int Pos, byte data[]) {
        byte[] pdata = data;

        // Writing the EPC bank from position 0 is rebuilt first. The PC word goes first, then the
        // data zero-padded up to a multiple of 4 bytes, and the start moves from byte 0 to byte
        // 2 (word 1).
        if (Bank == 1 && Pos == 0) {
            int len = (data.length + 3) / 4 * 4;
            Pos += 2;

            pdata = new byte[len + 2];
            System.arraycopy(data, 0, pdata, 2, data.length);
            // The PC's high byte puts the number of 4-byte groups in the high nibble and 4 in the
            // low one. Example: 10 data bytes give len 12 and a pdata of 14 bytes, with pdata[0] =
            // (3 << 4) | 4 = 0x34 and pdata[1] = 0. The command then asks for 7 words starting at
            // word 1.
            pdata[0] = (byte) (((data.length + 3) / 4) << 4 | 4);
            pdata[1] = 0;
        }
        // Outside the EPC-from-zero case, data goes out unchanged. Example: bank 3, Pos 4 and 8
        // bytes give word offset 2 and 4 words. Offset and word count are each narrowed to one
        // byte.
        return cmd_write(Password, (byte) Bank, (byte) (Pos / 2), (byte) (pdata.length / 2), pdata);
    }

    @Override
    public byte[] rfid_lock(int Password, int Bank, int lockType) {
        // The bank and lock type are narrowed to single bytes and passed straight through to
        // cmd_lock.
        return cmd_lock(Password, (byte) Bank, (byte) lockType);
    }

    @Override
    public byte[] rfid_kill(int Password) {
        // Only the kill password goes into the frame.
        return cmd_kill(Password);
    }


    //***********************************************************************//
    //*                        读写器扩展指令集                                 *//
    //***********************************************************************//
    @Override
    public byte[] rfid_set_tx_power(int power) {
        // The power value is sent as one byte through the single-value form of the output power
        // command.
        return cmd_set_output_power(power);
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return null;
    }

    @Override
    public byte[] rfid_set_gpio(int gpio, int hilo) {
        // The GPIO number and hilo level are passed to cmd_write_gpio_value as one byte each.
        return cmd_write_gpio_value(gpio, hilo);
    }

    @Override
    public byte[] rfid_set_region(int region) {
        return null;
    }

    @Override
    public byte[] rfid_set_antenna(int ant) {
        // The antenna number becomes the single payload byte of the set-work-antenna frame.
        return cmd_set_work_antenna(ant);
    }
}
