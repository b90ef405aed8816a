/*
 * Runs DownloadManager against a local HTTP server that serves 20000 seeded random bytes as
 * game.zip, saving into a temporary folder. Each test starts its own server before and stops it
 * after, and reads the result back from the folder as game.zip. The cases cover a fresh download,
 * resuming a partial file, the in-flight guard, and failures reaching onError.
 */
package org.egret.java.FriedGoldenFlower;

import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.observers.TestObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] zip = new byte[20000];
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws IOException {
        // A fixed seed gives the same bytes each run, so a failing comparison can be reproduced.
        new Random(1).nextBytes(zip);
        // Port 0 lets the system choose a free port, read back for the url.
        server = GameServer.start(0, zip);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.zip";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private TestObserver<DownloadInfo> download(DownloadManager manager, String url) {
        TestObserver<DownloadInfo> observer = new TestObserver<>();
        manager.download(url, observer);
        // The download runs on an io thread, so the test waits for completion or error, for at
        // most 10 seconds.
        observer.awaitTerminalEvent(10, TimeUnit.SECONDS);
        return observer;
    }

    private byte[] downloaded() throws IOException {
        return Files.readAllBytes(new File(folder.getRoot(), "game.zip").toPath());
    }

    @Test
    public void downloadsServedZip() throws IOException {
        download(new DownloadManager(folder.getRoot()), url).assertComplete();
        assertArrayEquals(zip, downloaded());
    }

    @Test
    public void partialFileIsCompletedWithTheRest() throws IOException {
        // Leaves the first 5000 bytes on disk, so the manager asks for bytes 5000 onward and
        // appends the other 15000.
        Files.write(new File(folder.getRoot(), "game.zip").toPath(), Arrays.copyOf(zip, 5000));
        download(new DownloadManager(folder.getRoot()), url).assertComplete();
        assertArrayEquals(zip, downloaded());
    }

    @Test
    public void urlInFlightEmitsNothing() throws IOException {
        DownloadManager manager = new DownloadManager(folder.getRoot());
        CountDownLatch release = new CountDownLatch(1);
        // Blocks inside onNext on the io thread, keeping the url in flight until release is
        // counted down.
        TestObserver<DownloadInfo> first = new TestObserver<DownloadInfo>() {
            @Override
            public void onNext(DownloadInfo info) {
                super.onNext(info);
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        manager.download(url, first);
        // Waits for the first emission, the start state sent before any bytes, so the url is
        // certain to be claimed.
        first.awaitCount(1);
        // The second download of the same url is filtered out, so it completes with no values.
        download(manager, url).assertComplete().assertNoValues();
        release.countDown();
        first.awaitTerminalEvent(10, TimeUnit.SECONDS);
        first.assertComplete();
        assertArrayEquals(zip, downloaded());
    }

    @Test
    public void unreachableServerAndHttpErrorEndInOnError() {
        DownloadManager manager = new DownloadManager(folder.getRoot());
        // Nothing listens on port 1, so the HEAD connection fails with an IOException.
        download(manager, "http://127.0.0.1:1/game.zip").assertError(IOException.class);
        // The server has no handler for missing.zip and answers 404, which the status check turns
        // into an IOException.
        download(manager, url.replace("game.zip", "missing.zip")).assertError(IOException.class);
    }
}
