package org.egret.java.FriedGoldenFlower;

import java.io.File;

/**
 * One download's state: its url, total length, progress (bytes on disk) and local file.
 */
public class DownloadInfo {
    public final String url;
    public final long total;
    public long progress;
    public File file;

    public DownloadInfo(String url, long total) {
        this.url = url;
        this.total = total;
    }
}
