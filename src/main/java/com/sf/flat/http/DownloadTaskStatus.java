/*
 * States a download task reports to its listener.
 */
package com.sf.flat.http;

public enum DownloadTaskStatus {
    Started, Finished, Error, Canceled
}
