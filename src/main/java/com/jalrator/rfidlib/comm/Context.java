/*
 * Wraps the directory used for settings and export files.
 */
package com.jalrator.rfidlib.comm;

import java.io.File;

/**
 * 运行环境：导出文件和配置文件所在的目录
 */
public class Context {
    private final File dir;

    public Context(File dir) {
        this.dir = dir;
    }

    public File getExternalCacheDir() {
        // The directory and any missing parents are created on each call; the result is not
        // checked.
        dir.mkdirs();
        return dir;
    }
}
