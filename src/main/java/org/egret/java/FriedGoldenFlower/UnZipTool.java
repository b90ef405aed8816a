/*
 * Extracts a ZIP archive into a target directory, then asks the FriedGoldenFlower callback to open
 * the extracted index.html through startWebView. Unzip reads entries sequentially and skips any
 * entry that fails, while upZipFile uses random access and stops at the first failure, returning
 * false. Both methods check each entry's canonical path with isWithin before writing, and
 * upZipFile builds file paths through getRealFileName, which also creates parent directories. The
 * static callback is shared state that both methods set on entry.
 */
package org.egret.java.FriedGoldenFlower;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnZipTool {
    /**
     * Each call stores its back argument here and reads it at the end, so a later call replaces
     * the handler of any earlier one.
     */
    public static FriedGoldenFlower callback;

    /**
     * Entry paths are built as Path + name, so Path must end with a separator: "/out/" + "a.js"
     * gives "/out/a.js", but "/out" + "a.js" gives "/outa.js", which isWithin rejects.
     */
    public static void Unzip(String mPath, final String Path, FriedGoldenFlower back) {
        callback = back;
        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(mPath)))) {
            ZipEntry ze;
            // read returns -1 at the end of the current entry, so the inner copy loop writes
            // exactly one entry per pass; a failed entry is logged and the next one is tried.
            while ((ze = zis.getNextEntry()) != null) {
                try {
                    Log.i("Unzip: ", "=" + ze);
                    byte[] buffer = new byte[4096];
                    int count;
                    // zapis do souboru
                    String filename = ze.getName();
                    File file = new File(Path + filename);
                    if (!isWithin(new File(Path), file)) {
                        throw new IOException("Entry outside target directory: " + filename);
                    }
                    if (!file.exists()) {
                        File parent = new File(file.getParent());
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                    }
                    try (BufferedOutputStream bufferOut = new BufferedOutputStream(
                            new FileOutputStream(file),
                            4096)) {
                        // cteni zipu a zapis
                        while ((count = zis.read(buffer, 0, 4096)) != -1) {
                            bufferOut.write(buffer, 0, count);
                        }
                        bufferOut.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            zis.close();
            // Runs even if some entries failed, but is skipped when the archive cannot be opened
            // or read.
            callback.startWebView(Path + "index.html");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only after every entry is written and the archive is closed; any failure stops
     * extraction immediately and returns false without calling startWebView.
     */
    public static boolean upZipFile(String mPath,final String path, FriedGoldenFlower back) {
        callback = back;
        ZipFile zf = null;
        try {
            zf = new ZipFile(mPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Enumeration<? extends ZipEntry> entries = zf.entries();
        ZipEntry entry = null;
        byte buffer[] = new byte[1024];
        while (entries.hasMoreElements()) {
            entry = entries.nextElement();

            if (entry.isDirectory()) {
                final String dirstr = path + entry.getName();
                Log.i("dirstr=", dirstr);
                dirstr.trim();
                File f = new File(dirstr);
                if (!isWithin(new File(path), f)) {
                    Log.e("", "Entry outside target directory: " + entry.getName());
                    return closeAndFail(zf);
                }
                // mkdir creates only the last level and its result is not checked; parent folders
                // of files are created separately by getRealFileName.
                f.mkdir();
                continue;
            }

            // The check resolves the name with backslashes turned into slashes, matching how
            // getRealFileName will build the path that is actually written.
            if (!isWithin(new File(path), new File(path, entry.getName().replace("\\", "/")))) {
                Log.e("", "Entry outside target directory: " + entry.getName());
                return closeAndFail(zf);
            }
            File f = getRealFileName(path, entry.getName());
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                Log.i("", e.getMessage());
                return closeAndFail(zf);
            }
            OutputStream fout = new BufferedOutputStream(out);
            InputStream in = null;
            try {
                in = new BufferedInputStream(zf.getInputStream(entry));
            } catch (IOException e1) {
                Log.i("", e1.getMessage());
                return closeAndFail(zf, fout);
            }
            int j = 0;
            try {
                while ((j = in.read(buffer, 0, 1024)) != -1) {
                    fout.write(buffer, 0, j);
                }
            } catch (IOException e) {
                Log.i("", e.getMessage());
                return closeAndFail(zf, in, fout);
            }
            try {
                in.close();
                fout.close();
            } catch (IOException e) {
                Log.e("", e.getMessage());
                return closeAndFail(zf, fout);
            }

        }
        // startWebView is reached only if closing the archive succeeds.
        try {
            zf.close();
        } catch (IOException e) {
            Log.e("", e.getMessage());
            return false;
        }
        callback.startWebView(path + "index.html");
        return true;
    }

    /** Closes the given streams, ignoring their errors, and returns false. */
    private static boolean closeAndFail(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    /**
     * A separator is appended to the base before the prefix test: with base "/data/app",
     * "/data/app2/x" starts with "/data/app" but not "/data/app/", so it is rejected. If
     * canonicalisation fails, the target counts as outside.
     */
    private static boolean isWithin(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath();
            String dest = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return dest.equals(base) || dest.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Splits the name on slashes after turning backslashes into slashes. For "/out" and
     * "a\b\c.js", it creates "/out/a/b" and returns "/out/a/b/c.js"; for a single-segment name
     * such as "x.js", it returns "/out/x.js" and creates no directories.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        Log.i("", "baseDir=" + baseDir + "------absFileName=" + absFileName);
        absFileName = absFileName.replace("\\", "/");
        Log.i("", "absFileName=" + absFileName);
        String[] dirs = absFileName.split("/");
        Log.i("", "dirs=" + dirs);
        File ret = new File(baseDir);
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                ret = new File(ret, dirs[i]);
            }
            if (!ret.exists())
                ret.mkdirs();
            ret = new File(ret, dirs[dirs.length - 1]);
            return ret;
        } else {
            ret = new File(ret, absFileName);
        }
        return ret;
    }

}
