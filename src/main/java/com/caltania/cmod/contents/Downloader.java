/*
 * Fetches a URL into a file, with optional percentage progress reports, or into a string with each
 * line ending in "\n". File transfers must first be admitted by ContainerSessionGate.transfer();
 * once admitted, the finally block lowers the counter read by isBusy and calls
 * ContainerSessionGate.transferred(), whether the copy succeeds or throws. Failures are printed
 * and returned as false or null, not thrown.
 */
package com.caltania.cmod.contents;

import com.caltania.cmod.core.Callback;
import com.caltania.cmod.core.ContainerSessionGate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

public class Downloader {
    /**
     * Number of file transfers in progress, counted from connection setup until
     * the streams are closed.
     */
    private static final AtomicInteger active = new AtomicInteger();

    public static boolean isBusy() { return active.get() > 0; }

    public static boolean downloadFile(String url, File destination) {
        return downloadFile(url, destination, null);
    }

    public static boolean downloadFile(String url, File destination, Callback<Integer> cb) {
        // A refused gate returns before the counter is raised and before the finally block, so
        // transferred() is not called for it.
        if (!ContainerSessionGate.transfer()) return false;
        active.incrementAndGet();
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.connect();
            // This is -1 when the server sends no length, and then only the final 100 is reported.
            long contentLength = connection.getContentLengthLong();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(destination.getAbsolutePath())) {
                byte[] buffer = new byte[8192];
                int lastProgress = -1;
                long total = 0;
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    if (cb != null && contentLength > 0) {
                        total += len;
                        // Example: 333 of 1000 bytes gives 33; min caps the value if more bytes
                        // arrive than announced, and the callback fires only when the integer
                        // percentage changes.
                        int progress = Math.min(100, (int) (total * 100 / contentLength));
                        if (progress != lastProgress) {
                            cb.call(progress);
                            lastProgress = progress;
                        }
                    }
                }
                output.flush();
            }
            // This is sent after both streams are closed, so a known-length download can report
            // 100 twice.
            if (cb != null) cb.call(100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            active.decrementAndGet();
            ContainerSessionGate.transferred();
        }
    }

    public static String downloadString(String url) {
        try {
            StringBuilder result = new StringBuilder();
            URL address = new URL(url);
            address.openConnection().connect();
            try (InputStream is = address.openStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = reader.readLine()) != null) result.append(line).append("\n");
                return result.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
