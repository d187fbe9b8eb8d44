/*
 * Reports bytes read, total length and a done flag during a download.
 */
package com.taltefen.app.upgrade;

public interface DownloadProgressListener {
    void update(long bytesRead, long contentLength, boolean done);
}
