/*
 * View of a download given to callers and listeners, exposing its latest status.
 */
package com.sf.flat.http;

public interface IDownloadTask {
    DownloadTaskStatus getStatus();
}
