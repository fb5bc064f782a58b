/*
 * Bundles what a DownloadService task needs; the fields are package-private and read by the task,
 * and parameters carries optional flags keyed by name.
 */
package com.sf.flat.http;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description:下载任务定义：地址、目标文件、状态监听（在 handler 上回调）及参数
 */
public class DownloadTaskDefinition {

    public interface Listener {
        /**
         * errorCode：出错时为HTTP应答码，异常时为 -1
         */
        void onStatus(IDownloadTask task, DownloadTaskStatus status, int errorCode);
    }

    final String url;
    final File file;
    final Listener listener;
    final Handler handler;
    final Map<String, Object> parameters = new HashMap<>();

    public DownloadTaskDefinition(String url, File file, Listener listener, Handler handler) {
        this.url = url;
        this.file = file;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * "@RESUME" 为 true 时续传已有的部分文件
     */
    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }
}
