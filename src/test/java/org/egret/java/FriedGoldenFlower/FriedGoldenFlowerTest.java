/*
 * Tests the activity end to end under Robolectric: it downloads a small zip from a local server,
 * unpacks it and opens its index.html in the WebView. A second test checks how UnZipTool handles
 * an entry that points outside the target folder, and a file that is not a zip. The helpers build
 * zips in memory and read the last url loaded by the WebView, the content view's only child.
 */
package org.egret.java.FriedGoldenFlower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriedGoldenFlowerTest {
    /** A zip of the given entry names, each holding its own name. */
    private static byte[] zip(String... names) throws IOException {
        // Each entry holds its own name as UTF-8 bytes, so every extracted file is small and
        // non-empty.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    private static String lastLoadedUrl(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns null until the WebView has loaded anything.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /** The start, also the README's start command. */
    @Test
    public void startDownloadsUnpacksAndOpensTheGame() throws Exception {
        // The entry with a backslash should be extracted as img/a.png in a subdirectory, as
        // asserted below.
        HttpServer server = GameServer.start(8765, zip("index.html", "img\\a.png"));
        try {
            FriedGoldenFlower activity = Robolectric.buildActivity(FriedGoldenFlower.class).setup().get();
            long deadline = System.currentTimeMillis() + 20000;
            // The download and unpacking run off the main thread and the page load is posted to
            // the main looper, so the loop idles the looper until a url appears or 20 seconds
            // pass.
            while (lastLoadedUrl(activity) == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            File game = new File(activity.getFilesDir(), "game");
            assertEquals("file://" + game + "/index.html", lastLoadedUrl(activity));
            assertTrue(new File(game, "index.html").isFile());
            assertTrue(new File(game, "img/a.png").isFile());
            System.out.println("Game page opened: " + lastLoadedUrl(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unZipToolRefusesOrSkipsEntriesOutsideTheFolderAndRejectsNoZip() throws Exception {
        FriedGoldenFlower activity = Robolectric.buildActivity(FriedGoldenFlower.class).setup().get();
        File dir = new File(activity.getFilesDir(), "game");
        dir.mkdirs();
        String path = dir + File.separator;
        File archive = new File(activity.getCacheDir(), "evil.zip");
        // The "../x" entry would resolve to files/x, one level above the game folder.
        Files.write(archive.toPath(), zip("index.html", "../x"));
        File outside = new File(activity.getFilesDir(), "x");

        // upZipFile returns false for that archive, writes nothing outside, and opens no page.
        assertFalse(UnZipTool.upZipFile(archive.getPath(), path, activity));
        assertFalse(outside.exists());
        assertNull(lastLoadedUrl(activity));

        // Unzip skips the escaping entry, extracts index.html, and the WebView then loads that
        // page.
        UnZipTool.Unzip(archive.getPath(), path, activity);
        assertFalse(outside.exists());
        assertTrue(new File(dir, "index.html").isFile());
        assertEquals("file://" + path + "index.html", lastLoadedUrl(activity));

        // Content that is not a zip at all also makes upZipFile return false.
        Files.write(archive.toPath(), "no zip".getBytes("UTF-8"));
        assertFalse(UnZipTool.upZipFile(archive.getPath(), path, activity));
    }
}
