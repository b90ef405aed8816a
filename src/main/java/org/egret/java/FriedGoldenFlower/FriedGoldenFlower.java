/*
 * Shows a game in a WebView that allows JavaScript and file access, after downloading the package
 * named by the game_url resource into the cache directory. With no observeOn, the observer's
 * callbacks run on the io thread, so the unpacking with UnZipTool into files/game also runs there.
 * startWebView posts the page load onto the UI thread, so it works from that io thread too.
 */
package org.egret.java.FriedGoldenFlower;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

/**
 * Downloads the game package at game_url, unpacks it with UnZipTool and shows its index.html.
 */
public class FriedGoldenFlower extends Activity {
    private static final String TAG = "FriedGoldenFlower";

    private WebView webView;
    private DownloadInfo downloadInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        setContentView(webView);

        new DownloadManager(getCacheDir()).download(getString(R.string.game_url), new Observer<DownloadInfo>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(DownloadInfo info) {
                // Keeps the latest emission; as the same object is re-emitted, it holds the final
                // progress by onComplete.
                downloadInfo = info;
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "download failed", e);
            }

            @Override
            public void onComplete() {
                // downloadInfo stays null when the url was already in flight and nothing was
                // emitted; progress differs from total when the stream ended short, such as 12000
                // of 20000.
                if (downloadInfo == null || downloadInfo.progress != downloadInfo.total) {
                    Log.e(TAG, "download incomplete");
                    return;
                }
                File game = new File(getFilesDir(), "game");
                // The target folder must exist before unpacking, and its path is passed with a
                // trailing separator.
                game.mkdirs();
                if (!UnZipTool.upZipFile(downloadInfo.file.getPath(), game.getPath() + File.separator, FriedGoldenFlower.this)) {
                    Log.e(TAG, "unpack failed: " + downloadInfo.file);
                }
            }
        });
    }

    /** Loads page, a local file, into the WebView; callable from any thread. */
    public void startWebView(final String page) {
        runOnUiThread(() -> webView.loadUrl("file://" + page));
    }
}
