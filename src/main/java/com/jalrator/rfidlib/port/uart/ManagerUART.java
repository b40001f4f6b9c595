/*
 * Connects to a device file, tty or not, opening it read-write and starting a daemon thread that
 * polls for bytes and passes each chunk through received to mStream. connect, writeData, isConnect
 * and close lock the manager, so a write cannot overlap a close. Reconnecting, closing and
 * disconnecting all go through close, which stops the reader and drops the file. The path and
 * index are saved and restored through OnSetupUpdate.
 */
package com.jalrator.rfidlib.port.uart;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 设备文件连接：串口 tty、蓝牙串口桥或任意字节流，按字节读写。
 * UART 和 BLE 连接前用 stty 设为 raw 115200，STREAM 不是 tty，直接打开。
 */
public class ManagerUART extends ManagerBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ManagerUART";

    private final EPortType mType;
    private RandomAccessFile file;
    private Thread readThread;

    public ManagerUART(Context context, EPortType type) {
        mContext = context;
        mType = type;
    }

    /**
     * 保存路径并连接
     */
    public boolean setPath(String path) {
        // The path is kept, so a later connect or saved settings reuse it.
        mSelectPath = path;
        return connect();
    }

    public synchronized boolean connect() {
        // Closing first means a repeated connect replaces the previous file and reader thread
        // instead of running two.
        close();
        // A null or missing path fails without trying to open anything.
        if (mSelectPath == null || !new File(mSelectPath).exists()) {
            return false;
        }
        FileInputStream in;
        try {
            if (mType != EPortType.PORT_TYPE_STREAM) {
                // Waits for stty to finish before opening; its exit status is not checked.
                new ProcessBuilder("stty", "-F", mSelectPath, "115200", "raw", "-echo").start().waitFor();
            }
            // The input stream shares the file's descriptor, so closing the file also ends reads
            // on it.
            file = new RandomAccessFile(mSelectPath, "rw");
            in = new FileInputStream(file.getFD());
        } catch (IOException | InterruptedException e) {
            System.err.println("连接失败 : " + mSelectPath + " " + e.getMessage());
            return false;
        }
        // A daemon thread does not keep the JVM alive after main returns.
        readThread = new Thread(() -> polling(in), TAG);
        readThread.setDaemon(true);
        readThread.start();
        return true;
    }

    /**
     * 收到的数据交给端口的数据流
     */
    private void polling(FileInputStream in) {
        byte[] buffer = new byte[1024];
        try {
            // available is checked first so the thread sleeps 2 ms instead of blocking in read,
            // letting interrupt stop it.
            while (!Thread.currentThread().isInterrupted()) {
                int n = in.available();
                if (n <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                n = in.read(buffer, 0, Math.min(n, buffer.length));
                if (n > 0 && mStream != null) {
                    // The buffer is reused, so each chunk is copied before being passed on; chunks
                    // arrive while mStream is null are dropped.
                    mStream.OnReceive(received(Arrays.copyOf(buffer, n)));
                }
            }
        } catch (IOException | InterruptedException e) {
            // 连接已关闭
        }
    }

    /**
     * 收到的数据交给数据流之前的处理
     */
    protected byte[] received(byte[] data) {
        return data;
    }

    public synchronized void writeData(byte[] data) {
        try {
            // With no open file the data is dropped silently.
            if (file != null) {
                file.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean isConnect() {
        // True only means a file is open; it does not show the device is responding.
        return file != null;
    }

    public synchronized void close() {
        if (readThread != null) {
            // Interrupting ends the poll loop through its sleep; closing the file ends it through
            // an IOException if it is reading.
            readThread.interrupt();
            readThread = null;
        }
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        file = null;
    }

    public boolean disconnect() {
        close();
        if (mEvent != null) {
            // The disconnect event is sent every time, even if nothing was connected.
            mEvent.OnPortEvent(mType, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "disconnected");
        }
        return true;
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        // Both values are read or written under the caller's current scope.
        mSelectPath = set.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = set.readWrite("mSelectIndex", mSelectIndex);
    }
}
