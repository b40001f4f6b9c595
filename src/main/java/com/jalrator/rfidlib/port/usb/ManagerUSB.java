/*
 * Connects to a USB HID reader through a Linux hidraw device file and runs one read thread and one
 * write thread over the same RandomAccessFile. Bytes queued by writeData go into pipeOut. The
 * write thread cuts them into payloads of up to 60 bytes and writes each as a 64-byte report
 * holding 0xAB, the length, the payload and a 16-bit sum stored low byte first. The read thread
 * reads whole 64-byte reports, checks and unwraps them with fromPackage, and passes each payload
 * to mStream. connect always calls close first, so a reconnect replaces both the file and the
 * threads.
 */
package com.jalrator.rfidlib.port.usb;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * 管理USB设备，
 * 负责USB扫描，USB连接，USB读写线程
 *
 * USB每次发送的数据最大为64byte，
 * 在字节流上添加数据包容器
 * 数据包容器结构如下：
 * (头)AB     (1数据包长度)
 * (3数据)...
 * (2校验码)ll  hh
 * 校验码为数据包长度加文件头，累加后去高16位
 */
public class ManagerUSB extends ManagerBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ManagerUSB";


    /**
     * Every report read or written is exactly this size; four bytes go to the head, the length and
     * the two checksum bytes, which leaves at most 60 payload bytes.
     */
    private static final int HID_REPORT_SIZE = 64;//每个数据包的大小
    private static final int HID_TIME_OUT = 1000;//usb发生超时时间


    private UsbReadThread usbReadThread;//读线程
    private UsbWriteThread usbWriteThread;//写线程
    /**
     * Created once per manager and handed to every new write thread, so bytes queued before
     * connect, or left over from an earlier connection, are sent by the next write thread.
     */
    private DataPipe pipeOut = new DataPipe(HID_TIME_OUT);//发送数据包
    private final int vid;
    private final int pid;
    /**
     * Null whenever no device is open; isConnect reports the connection state from this field
     * alone.
     */
    private RandomAccessFile file;//hidraw 设备文件

    private static final int HID_PACK_DATA_HEAD = 0xab;//数据包头标识

    public IPortEvent getEvent() {
        return mEvent;
    }

    @Override
    public void setEvent(IPortEvent event) {
        mEvent = event;
    }

    /**
     * Does nothing; settings for this manager are saved and loaded through OnSetupUpdate, which
     * PortUSB calls.
     */
    @Override
    public void setupUpdate(boolean write) {
    }



    public ManagerUSB(Context context, int vid, int pid) {
        mContext = context;
        this.vid = vid;
        this.pid = pid;
    }

    /**
     * Only queues the bytes; they leave on the write thread, so without a connection they just
     * wait in pipeOut.
     */
    public void writeData(byte[] data) {
        pipeOut.pipeIn(data, 0, data.length);
    }

    /**
     * Linux hidraw 设备中 HID_ID 与 vid、pid 相同的
     */
    public String[] getDeviceList() {
        ArrayList<String> list = new ArrayList<>();
        // Matches the tail of the HID_ID value, 8-digit upper-case hex vendor then product, e.g.
        // vid 0x5678 and pid 0x1234 give ":00005678:00001234". The line is upper-cased before
        // comparing, and the bus field before it is ignored.
        String id = String.format(":%08X:%08X", vid, pid);
        // listFiles returns null when the directory is missing, which gives an empty result
        // instead of an exception.
        File[] nodes = new File("/sys/class/hidraw").listFiles();
        for (File e : (nodes != null) ? nodes : new File[0]) {
            try {
                // A node whose uevent cannot be read is skipped after printing the trace.
                for (String line : Files.readAllLines(new File(e, "device/uevent").toPath())) {
                    if (line.startsWith("HID_ID=") && line.toUpperCase().endsWith(id))
                        list.add("/dev/" + e.getName());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * 打开 mSelectPath，没有时打开设备列表中的第 mSelectIndex 个，并启动读写线程
     */
    public synchronized boolean connect() {
        // Releases any earlier file and threads first; connect, close and isConnect are
        // synchronized on this manager.
        close();
        // An explicit path wins over the index. The index selects from the current list in
        // listFiles order, which File does not guarantee to be sorted.
        String path = mSelectPath;
        if (path == null) {
            String[] list = getDeviceList();
            path = (mSelectIndex < list.length) ? list[mSelectIndex] : null;
        }
        // Returns false without raising any port event when there is no usable path.
        if (path == null || !new File(path).exists()) {
            return false;
        }
        try {
            // Opening in "rw" mode needs both read and write access to the hidraw node; any
            // failure returns false.
            file = new RandomAccessFile(path, "rw");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        usbReadThread = new UsbReadThread();
        usbWriteThread = new UsbWriteThread();
        // Set before start so the write thread has its pipe when it begins polling.
        usbWriteThread.pipe = pipeOut;
        usbReadThread.start();
        usbWriteThread.start();
        return true;
    }

    /**
     * Always raises PORT_EVENT_DISCONNECTED and returns true, even when nothing was open.
     */
    public boolean disconnect() {
        close();
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
        }
        return true;
    }

    public synchronized boolean isConnect() {
        return file != null;
    }

    /**
     * Does not wait for the threads: they stop at their next interrupt check or when a file
     * operation throws after the close below.
     */
    public synchronized void close() {
        // Both threads are created together in connect, so checking one of them is enough.
        if (usbReadThread != null) {
            usbReadThread.interrupt();
            usbWriteThread.interrupt();
            usbReadThread = null;
            usbWriteThread = null;
        }
        try {
            if (file != null)
                file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so isConnect reports false afterwards.
        file = null;
    }


    /**
     * 保存usb数据到预设串口
     */
    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        // Each value goes through set.readWrite with the current value passed in, and the result
        // replaces the field.
        mSelectPath = set.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = set.readWrite("mSelectIndex", mSelectIndex);
    }



    /**
     * usb数据读取
     */
    class UsbReadThread extends Thread {
        @Override
        public void run() {
            polling();
        }

        void polling()
        {
            byte[] buffer = new byte[HID_REPORT_SIZE];
            // Keeps its own reference, so close setting the field to null does not affect the
            // running loop.
            RandomAccessFile f = file;
            try {
                while (!isInterrupted()) {
                    // 损坏的数据包被丢弃
                    f.readFully(buffer);
                    byte[] data = fromPackage(buffer);
                    // A null result, meaning a rejected report, is skipped. mStream is read on
                    // every report, so a stream set later is still used.
                    if (data != null && mStream != null)
                        mStream.OnReceive(data);
                }
            } catch (Exception e) {
                // Any exception ends the thread after printing the trace; no disconnect event is
                // raised here.
                e.printStackTrace();
            }
        }

    }

    /**
     * usb数据写入
     */
    class UsbWriteThread extends Thread {
        private DataPipe pipe;

        @Override
        public void run() {
            polling();
        }

        void polling() {
            // For example, 150 queued bytes go out as three reports carrying 60, 60 and 30 payload
            // bytes.
            int pakSize = HID_REPORT_SIZE - 4;
            RandomAccessFile f = file;
            try {

                while (!isInterrupted()) {
                    // Polls again straight away, with no wait, while the pipe is empty.
                    if (pipe.size() > 0) {
                        int pakLen = (pipe.size() > pakSize) ? pakSize : pipe.size();
                        byte[] buffer = new byte[pakLen];
                        pipe.pipeOut(buffer);
                        // The slice is never more than 60 bytes, so toPackage never returns null
                        // here.
                        f.write(toPackage(buffer));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 计算校验码
     *
     * @param array 数据
     * @param from  起始位置
     * @param len   长度
     */
    private static int makeChecksum(byte[] array, int from, int len) {
        // Sums unsigned bytes and masks only at the end; at most 64 bytes of 0xFF total 16320, so
        // nothing is lost. Indexes past the array end are ignored.
        int d = 0;
        for (int i = 0; i < len; i++) {
            if (i + from >= array.length) {
                break;
            } else {
                d += array[i + from] & 0xff;
            }
        }
        return d & 0xffff;
    }

    /**
     * 拆包，接收usb数据
     *
     * @param pack 数据包
     */
    private static byte[] fromPackage(byte[] pack) {
        if (pack.length != HID_REPORT_SIZE) {
            System.err.printf("数据包长度不对!(%d)\n", pack.length);
            return null;
        }
        byte pkHead = pack[0];
        if ((pkHead & 0xff) != HID_PACK_DATA_HEAD) {
            System.err.printf("数据头不对!(%02x!=%02x)\n", (0xff & pkHead), HID_PACK_DATA_HEAD);
            return null;
        }

        // The length byte is signed, so values 0x80 and above are negative and rejected; the
        // accepted range is 0 to 60.
        byte pkLen = pack[1];
        if (pkLen < 0 || pkLen > HID_REPORT_SIZE - 4) {
            System.err.printf("数据包长度不对!(%d)\n", pkLen);
            return null;
        }
        // The sum covers the head, the length and the payload, stored low byte first right after
        // the payload. For payload {01 02}: AB+02+01+02 = 0xB0, so pack[4] = B0 and pack[5] = 00.
        int crc = makeChecksum(pack, 0, pkLen + 2);
        int pkCrc = ((pack[pkLen + 2] & 0xff) | ((pack[pkLen + 3] & 0xff) << 8));
        if ((crc & 0xffff) != (pkCrc & 0xffff)) {
            System.err.printf("校验码不对(%04x!=%04x)\n", crc & 0xffff, pkCrc & 0xffff);
            return null;
        }
        // Bytes after the checksum are ignored. A zero-length payload yields an empty array, which
        // the read thread still passes on.
        byte[] array = new byte[pkLen];
        System.arraycopy(pack, 2, array, 0, pkLen);

        return array;
    }

    /**
     * 封包
     *
     * @param data 数据对象
     */
    private static byte[] toPackage(byte[] data) {
        if (data == null) {
            System.err.print("数据对象为空!\n");
            return null;
        }
        // Payloads over 60 bytes return null.
        if (data.length > HID_REPORT_SIZE - 4) {
            System.err.print("数据对象为空!\n");
            return null;
        }
        int pakLen = data.length;
        // Bytes after the checksum stay zero, so every report is a full 64 bytes.
        byte pack[] = new byte[HID_REPORT_SIZE];
        pack[0] = (byte) HID_PACK_DATA_HEAD;
        pack[1] = (byte) pakLen;
        System.arraycopy(data, 0, pack, 2, pakLen);
        int crc = makeChecksum(pack, 0, pakLen + 2);
        pack[2 + pakLen] = (byte) (crc & 0xff);
        pack[3 + pakLen] = (byte) ((crc >> 8) & 0xff);
        return pack;
    }

}
