/*
 * Packs the regular files found directly in the external-storage log folder into log.zip in that
 * folder's parent, overwrites any earlier zip there, and returns the zip's absolute path.
 */
package com.ralvalor.report.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 打包本地 xlog 日志
 */
public class UploadLogUtil {

    /**
     * The folder on external storage where the app's xlog writes.
     */
    public static final String LOG_DIR = "ralvalor/log";

    /**
     * Zips the files of the log folder into one zip beside it and returns the zip's path.
     */
    public static String zipLocalLog() throws IOException {
        File logDir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
        File zip = new File(logDir.getParentFile(), "log.zip");
        // listFiles gives null for a missing folder, and that case still writes an empty zip. If
        // the parent folder is missing too, opening the zip throws FileNotFoundException.
        File[] logs = logDir.listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File log : logs == null ? new File[0] : logs) {
                if (log.isFile()) {
                    out.putNextEntry(new ZipEntry(log.getName()));
                    Files.copy(log.toPath(), out);
                    out.closeEntry();
                }
            }
        }
        return zip.getAbsolutePath();
    }
}
