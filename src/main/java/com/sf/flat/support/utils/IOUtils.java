/*
 * Stream and storage helpers: copy moves bytes through an 8 KB buffer, readString drains and
 * closes a stream into a UTF-8 string, and isAvailableSpaceSDCard checks external storage.
 */
package com.sf.flat.support.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * SD卡已挂载且至少有 mb 兆可用空间
     */
    public static boolean isAvailableSpaceSDCard(int mb) {
        // Integer division rounds free space down to whole megabytes, so 1.9 MB free fails a check
        // for 2.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024) >= mb;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // With a non-empty buffer read returns at least one byte or -1, so the loop ends at end of
        // stream; out is neither flushed nor closed here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * 读出HTTP应答等流的全部内容
     */
    public static String readString(InputStream in) throws IOException {
        // The try-with-resources closes the caller's stream even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            return out.toString("UTF-8");
        }
    }
}
