/*
 * Settings store backed by one properties file named after the key in the Context directory. The
 * file is loaded once in the constructor; in read mode each readWrite returns the stored text or
 * the default passed in, and in write mode it records the value and rewrites the whole file.
 * Objects implementing ISettingEven call the same readWrite lines for both directions, nesting
 * their keys with push and pop or readWrite(name, even), so the order of those calls decides each
 * key.
 */
package com.jalrator.rfidlib.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * 配置读写：以 key 命名的 properties 文件，保存在 Context 的目录中。
 * 写模式保存传入的值，读模式返回保存的值（没有时返回传入的默认值）。
 * push/pop 嵌套键名，如 "rfidSystem.rfidManager.readerType"。
 */
public class SetupReadWrite {
    private final boolean write;
    private final File file;
    private final Properties props = new Properties();
    private final Deque<String> scope = new ArrayDeque<>();

    public SetupReadWrite(Context context, boolean write, String key) {
        this.write = write;
        // With a null context there is no file, so reads return their defaults and writes only
        // stay in memory.
        file = (context != null) ? new File(context.getExternalCacheDir(), key + ".properties") : null;
        if (file != null && file.exists()) {
            // A load failure is printed and the store starts empty.
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isWrite() {
        return write;
    }

    public void push(String name) {
        scope.addLast(name);
    }

    public void pop() {
        scope.pollLast();
    }

    public void readWrite(String name, ISettingEven even) {
        push(name);
        even.OnSetupUpdate(this);
        pop();
    }

    public String readWrite(String name, String value) {
        // With scope [rfidSystem, rfidManager] and name readerType the key is
        // "rfidSystem.rfidManager.readerType"; an empty scope gives just the name.
        String key = String.join(".", scope) + (scope.isEmpty() ? "" : ".") + name;
        if (!write) {
            return props.getProperty(key, value);
        }
        // Writing null removes the key, so later reads fall back to their default.
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        if (file != null) {
            // Every write call saves all properties, so n calls rewrite the file n times.
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public int readWrite(String name, int value) {
        // In read mode a stored value that is not an integer throws NumberFormatException.
        return Integer.parseInt(readWrite(name, Integer.toString(value)));
    }

    public boolean readWrite(String name, boolean value) {
        // Any stored text other than "true", ignoring case, reads back as false.
        return Boolean.parseBoolean(readWrite(name, Boolean.toString(value)));
    }
}
