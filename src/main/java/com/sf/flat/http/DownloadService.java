/*
 * Runs a download described by a DownloadTaskDefinition, on a new thread when start is true,
 * writing the response to def.file. Each status change is stored in the volatile status field and
 * posted to def.listener on def.handler, so listeners run on that handler's thread. With the
 * @RESUME parameter the existing file length is sent as a Range start and a 206 answer is appended
 * to the file.
 */
package com.sf.flat.http;

import com.sf.flat.support.utils.IOUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description:在工作线程把地址下载到文件
 */
public class DownloadService {

    public IDownloadTask createTask(DownloadTaskDefinition def, boolean start) {
        Task task = new Task(def);
        if (start) {
            new Thread(task).start();
        }
        return task;
    }

    private static class Task implements IDownloadTask, Runnable {

        private final DownloadTaskDefinition def;
        /**
         * Volatile so getStatus on another thread sees what the worker wrote; null until run
         * reports Started.
         */
        private volatile DownloadTaskStatus status;

        Task(DownloadTaskDefinition def) {
            this.def = def;
        }

        @Override
        public DownloadTaskStatus getStatus() {
            return status;
        }

        private void report(DownloadTaskStatus status, int errorCode) {
            this.status = status;
            def.handler.post(() -> def.listener.onStatus(this, status, errorCode));
        }

        @Override
        public void run() {
            report(DownloadTaskStatus.Started, 0);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(def.url).openConnection();
                // Example: a 10-byte partial file with @RESUME true sends Range: bytes=10-;
                // without the flag, or with an empty or absent file, no Range header goes out and
                // the whole resource is fetched.
                long have = Boolean.TRUE.equals(def.parameters.get("@RESUME")) ? def.file.length() : 0;
                if (have > 0) {
                    connection.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = connection.getResponseCode();
                // HTTP 416 answers a Range whose start is at or beyond the resource's end.
                if (code == 416) {
                    // 文件已完整
                    report(DownloadTaskStatus.Finished, 0);
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    report(DownloadTaskStatus.Error, code);
                    return;
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(def.file, code == HttpURLConnection.HTTP_PARTIAL)) {
                    IOUtils.copy(in, out);
                }
                report(DownloadTaskStatus.Finished, 0);
            } catch (Exception e) {
                // Any exception, such as a failed connection or write, is reported as Error with
                // code -1.
                report(DownloadTaskStatus.Error, -1);
            }
        }
    }
}
