/*
 * Downloads a url's body into a file under dir on RxJava's io scheduler. A HEAD request gives the
 * total length, and the file's current length gives the starting progress. A ranged GET then
 * appends the rest, and the same DownloadInfo is emitted after each chunk. The set of urls in
 * flight is shared across calls: transfer frees a url on completion and download frees it on
 * error.
 */
package org.egret.java.FriedGoldenFlower;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads into dir over HTTP, resuming a broken download from the bytes already on disk. The
 * steps run through StringPredicate, StringTransform, DownloadInfoTransform and
 * DownloadInfoTransformChecked.
 */
public class DownloadManager {
    private final File dir;
    /**
     * Concurrent because add and remove run on io scheduler threads.
     */
    private final Set<String> downloading = ConcurrentHashMap.newKeySet();

    public DownloadManager(File dir) {
        this.dir = dir;
    }

    /**
     * Emits the DownloadInfo on RxJava's io scheduler as its progress grows; a url already in
     * flight emits nothing and completes.
     */
    @SuppressWarnings("unchecked")
    public void download(final String url, Observer<DownloadInfo> observer) {
        Observable.just(url)
                .filter(new StringPredicate(this))
                .map(new StringTransform(this))
                .map(new DownloadInfoTransform(this))
                .flatMap(new DownloadInfoTransformChecked(this))
                .doOnError(e -> downloading.remove(url))
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Gives false when the url is already present, so a second request for it is refused until the
     * first finishes.
     */
    boolean markDownloading(String url) {
        return downloading.add(url);
    }

    DownloadInfo fetchInfo(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            // A status of 400 or above becomes an IOException, which reaches download's error
            // handler and frees the url.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return new DownloadInfo(url, connection.getContentLengthLong());
        } finally {
            connection.disconnect();
        }
    }

    DownloadInfo locateFile(DownloadInfo info) {
        info.file = new File(dir, info.url.substring(info.url.lastIndexOf('/') + 1));
        // File.length gives 0 for a missing file, so a fresh download starts at byte 0.
        info.progress = info.file.length();
        return info;
    }

    Observable<DownloadInfo> transfer(final DownloadInfo info) {
        return Observable.create(emitter -> {
            emitter.onNext(info);
            if (info.progress < info.total) {
                HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
                // getInputStream throws on an HTTP error status.
                connection.setRequestProperty("Range", "bytes=" + info.progress + "-");
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(info.file, true)) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        info.progress += count;
                        emitter.onNext(info);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            // Also reached when the file was already complete, so the url is freed without a GET.
            downloading.remove(info.url);
            emitter.onComplete();
        });
    }
}
