/*
 * Builds and parses configuration packets for the reader. Each packet holds the header FF EE FB
 * BF, a type, an offset, a one-byte payload length, the payload, and a 16-bit byte sum over
 * everything before it, stored high byte first. Incoming data is checked either as a single array
 * (findConfigData) or by scanning a DataPipe (findConfigPackage). Both paths verify the length and
 * the checksum, then pass type, offset and payload to onEven. onEven either sends the current
 * value from the reader's BaseSet through rfidMan.putCmd or stores the received value into it,
 * then notifies the IConfigEvent listener. send only builds a packet; putCmd is what queues it.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;

/**
 * 配置设备
 */
public class RfidConfig {
    private static final boolean DEBUG = false;
    private static final byte CFG_HEAD_D1 = (byte) (0xff);
    private static final byte CFG_HEAD_D2 = (byte) (0xee);
    private static final byte CFG_HEAD_D3 = (byte) (0xfb);
    private static final byte CFG_HEAD_D4 = (byte) (0xbf);
    /**
     * Flag bit combined with a 7-bit setting code: onEven tests this bit to pick the direction and
     * switches on type & 0x7f.
     */
    public static final byte CFG_TYPE_READ = (byte) 0x80;
    public static final byte CFG_TYPE_SET_BEEPER = 0x00;
    public static final byte CFG_TYPE_SET_POWER = 0x01;
    public static final byte CFG_TYPE_SET_AUTO = 0x02;
    public static final byte CFG_TYPE_SET_MODE = 0x03;
    public static final byte CFG_TYPE_SET_SSID = 0x04;
    public static final byte CFG_TYPE_SET_PWD = 0x05;
    public static final byte CFG_TYPE_SET_HOST = 0x06;
    public static final byte CFG_TYPE_SET_PORT = 0x07;
    private RfidManager rfidMan;
    /**
     * Listener notified after every handled packet; when it is null, onEven only logs.
     */
    private IConfigEvent even;

    public void setEven(IConfigEvent even) {
        this.even = even;
    }

    public RfidManager getManager() {
        return rfidMan;
    }

    public RfidConfig(RfidManager manager) {
        rfidMan = manager;
    }

    /**
     * 校验码
     *
     * @param data   校验的数据
     */
    private static int mk_crc(byte[] data, int offset, int length) {
        // 16-bit sum of length bytes starting at offset. The running total is masked on every
        // step, so it wraps instead of growing.
        int d = 0;
        for (int i = 0; i < data.length; i++) {
            if (i >= length) break;
            d += data[i + offset] & 0xff;
            d &= 0xffff;
        }
        return (d & 0xffff);
    }

    /**
     * 校验码数据
     *
     * @param offset 偏移长度
     */
    private static int mk_crc(DataPipe pipe, int offset, int length) {
        // Stops after length bytes or after pipe.size() iterations, whichever comes first, reading
        // from offset onward.
        int d = 0;
        for (int i = 0; i < pipe.size(); i++) {
            if (i >= length) break;
            d += pipe.getAt(i + offset) & 0xff;
            d &= 0xffff;
        }
        return (d & 0xffff);
    }

    /**
     * 生成配置数据包
     *
     * @param type   数据类型
     * @param offset 偏移
     * @param ps     参数
     */
    private static byte[] mk_pack(byte type, byte offset, byte[] ps) {
        // Packet size is payload plus 9: four header bytes, type, offset, length and two checksum
        // bytes. A null ps gives a 9-byte packet with length 0.
        int pos = 0, crc = 0, len = (ps != null) ? ps.length : 0;
        byte[] pout = new byte[len + 9];
        pout[pos++] = CFG_HEAD_D1;
        pout[pos++] = CFG_HEAD_D2;
        pout[pos++] = CFG_HEAD_D3;
        pout[pos++] = CFG_HEAD_D4;
        pout[pos++] = type;
        pout[pos++] = offset;
        // Only the low 8 bits of the payload length are stored.
        pout[pos++] = (byte) (len & 0xff);
        if (ps != null) {
            for (int i = 0; i < len; i++) {
                pout[pos++] = ps[i];
            }
        }
        // For type 0x00, offset 0 and payload {01}: FF+EE+FB+BF+00+00+01+01 = 0x03A9, so the last
        // two bytes are 03 A9 and the packet is 10 bytes long.
        crc = mk_crc(pout, 0, (7 + len));
        pout[pos++] = (byte) ((crc >> 8) & 0xff);
        pout[pos++] = (byte) ((crc >> 0) & 0xff);
        return pout;
    }

    /**
     * 发送询问无线参数数据
     *
     * @param type   类型
     * @param offset 偏移
     * @param ps     参数
     */
    public byte[] send(int type, int offset, byte[] ps) {
        // The casts keep the low 8 bits of type and offset.
        return mk_pack((byte) type, (byte) offset, ps);
    }

    /**
     * 解析配置数据
     */
    boolean findConfigData(byte[] array) {
        // The checks below apply to the array returned by ManagerBLE.checkBmwDataStream, not to
        // the argument as passed.
        array = ManagerBLE.checkBmwDataStream(array);
        // Nine bytes is the smallest possible packet, one with an empty payload.
        if (array.length < 9) return false;
        if (array[0] != CFG_HEAD_D1
                || array[1] != CFG_HEAD_D2
                || array[2] != CFG_HEAD_D3
                || array[3] != CFG_HEAD_D4)
        {
            return false;
        }
        System.err.println("Find Config!");
        int pos = 4;
        byte type = array[pos++];
        byte offset = array[pos++];
        // The length field is compared as a signed byte and must account for every byte beyond the
        // 9 fixed ones.
        byte len = array[pos++];
        if (len != array.length - 9) {
            System.err.printf("#ERROR:(len=%d,l=%d)\n", len, array.length);
            return false;
        }
        byte[] dat = new byte[len];
        for (int i = 0; i < dat.length; i++) {
            dat[i] = array[pos++];
        }

        // Checksum is read high byte first, matching mk_pack.
        int curCrc = array[pos++] & 0xff;
        curCrc <<= 8;
        curCrc |= array[pos++] & 0xff;
        curCrc &= 0xffff;
        int newCrc = mk_crc(array, 0, (7 + len));

        if (curCrc == newCrc) {
            onEven(type, offset, dat);
            return true;
        } else {
            System.err.printf("校验码错误!(%02x,%02x)", curCrc, newCrc);
        }
        return false;
    }

    /**
     * 数据交换事件
     *
     * @param type   类型
     * @param offset 偏移
     * @param data   数据
     */
    private void onEven(byte type, byte offset, byte[] data) {
        boolean isWrite = false;
        ByteStream bs = new ByteStream(0);
        BaseReader reader = rfidMan.getReader();
        BaseSet set = reader.set;
        // With 0x80 clear, the current local value is sent back with the same type; with it set,
        // the payload is copied into the reader's settings.
        isWrite = ((type & CFG_TYPE_READ) == 0);
        switch (type & 0x7f) {
            case CFG_TYPE_SET_BEEPER:
                if (isWrite) {
                    bs.put(set.set_beeper);
                    rfidMan.putCmd(send(type, 0, bs.getData()));
                } else {
                    set.set_beeper = data[0];
                }
                break;
            case CFG_TYPE_SET_POWER:
                if (isWrite) {
                    // Power saving travels as one byte, 1 or 0; on receipt any non-zero byte means
                    // true.
                    if (set.set_power_save) {
                        bs.put(1);
                    } else {
                        bs.put(0);
                    }
                    rfidMan.putCmd(send(type, 0, bs.getData()));
                } else {
                    set.set_power_save = (data[0] != 0);
                }
                break;
            // AUTO and PORT change nothing, but still reach the listener below.
            case CFG_TYPE_SET_AUTO:
                break;
            case CFG_TYPE_SET_MODE:
                if (isWrite) {
                    bs.put(set.set_mode);
                    rfidMan.putCmd(send(type, 0, bs.getData()));
                } else {
                    set.set_mode = data[0];
                }
                break;
            case CFG_TYPE_SET_SSID: {

                // Uses the platform default charset for the conversion.
                byte[] ps = set.set_wifi_ssid.getBytes();
                if (isWrite) {
                    byte[] d1, d2, d3;
                    // Up to 32 SSID bytes go out as three packets at offsets 0, 11 and 22, each
                    // chunk padded with zeros. A 15-byte SSID fills d1, puts 4 bytes in d2 and
                    // leaves d3 all zero. Bytes past 32 are not sent.
                    d1 = new byte[11];
                    d2 = new byte[11];
                    d3 = new byte[10];
                    for (int i = 0; i < 32; i++) {
                        if (i < ps.length) {
                            if (i < 11) {
                                d1[i] = ps[i];
                            } else if (i < 22) {
                                d2[i - 11] = ps[i];
                            } else {
                                d3[i - 22] = ps[i];
                            }

                        }
                    }
                    rfidMan.putCmd(send(type, 0, d1));
                    rfidMan.putCmd(send(type, 11, d2));
                    rfidMan.putCmd(send(type, 22, d3));
                } else {
                    // The offset is not consulted here, so each received packet replaces
                    // set_wifi_ssid with just its own payload.
                    set.set_wifi_ssid = StringUtils.makeStringNoZero(data);
                }
            }
            break;
            case CFG_TYPE_SET_PWD: {
                byte[] ps = set.set_wifi_pwd.getBytes();
                if (isWrite) {
                    // The password goes out whole, in one packet at offset 0.
                    rfidMan.putCmd(send(type, 0, ps));
                } else {
                    set.set_wifi_pwd = StringUtils.makeStringNoZero(data);
                }
            }
            break;
            case CFG_TYPE_SET_HOST: {
                byte[] ps = set.set_wifi_host;
                if (isWrite) {
                    rfidMan.putCmd(send(type, 0, ps));
                } else {
                    // Stores the received payload array itself as the host bytes.
                    set.set_wifi_host = data;
                }
            }
            break;
            case CFG_TYPE_SET_PORT:
                break;
        }
        // The listener receives the original type, including the read bit.
        if (even != null) {
            even.OnConfigEvent(this, type, offset, data);
        } else {
            System.err.println("even is null");
        }
    }

    /**
     * 查找配置数据包
     */
    void findConfigPackage(DataPipe pipe, int len) {
        // Fewer than 9 bytes cannot hold a packet.
        if (len < 9) return;
        for (int i = 0; i < len; i++) {
            if (pipe.getAt(i) != CFG_HEAD_D1
                    || pipe.getAt(i + 1) != CFG_HEAD_D2
                    || pipe.getAt(i + 2) != CFG_HEAD_D3
                    || pipe.getAt(i + 3) != CFG_HEAD_D4) {
                continue;
            }
            int pos = i + 4;
            byte type = pipe.getAt(pos++);
            byte offset = pipe.getAt(pos++);
            // Read as unsigned here, unlike the signed length in findConfigData.
            int size = pipe.getAt(pos++) & 0xff;

            // Scanning stops once the packet (9 bytes plus the payload) from this header runs past
            // len, and nothing is removed from the pipe.
            if (size > len - i - 9) {
                break;
            }
            byte[] dat = new byte[size];
            for (int j = 0; j < dat.length; j++) {
                dat[j] = pipe.getAt(pos++);
            }
            int curCrc = pipe.getAt(pos++) & 0xff;
            curCrc <<= 8;
            curCrc |= pipe.getAt(pos++) & 0xff;
            curCrc &= 0xffff;
            // The sum starts at the header position i, not at the start of the pipe.
            int newCrc = mk_crc(pipe, i, (7 + size));
            // On a mismatch, scanning goes on from the next byte.
            if (curCrc == newCrc) {
                onEven(type, offset, dat);
                // pos points just past the checksum, so this drops the packet and any bytes before
                // its header. A header at i=3 with size 2 removes 3+9+2 = 14 bytes.
                byte[] dropData = new byte[pos];
                pipe.pipeOut(dropData);
                return;
            }
        }
    }

    /**
     * Prints a sample array before and after ManagerBLE.checkBmwDataStream, using SDK.arrayToText.
     */
    public static void main(String[] argv) {
        byte[] data = {0x7b, (byte) 0xbe, 0x01, 0x7b, 0x01, 0x02, 0x03};
        System.err.println(SDK.arrayToText(data));
        data = ManagerBLE.checkBmwDataStream(data);
        System.err.println(SDK.arrayToText(data));
    }
}
