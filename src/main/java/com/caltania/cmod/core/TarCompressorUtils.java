/*
 * Streams a Zstandard-compressed tar from the app's assets into a destination folder, entry by
 * entry. An optional listener sees each entry first and can skip it or substitute another. The
 * substitute's name, type and mode decide what is written, while the data still comes from the
 * current entry in the stream. Directories are created, links are recreated and regular files are
 * written. Any IOException stops extraction and returns false, leaving the files already written.
 */
package com.caltania.cmod.core;

import android.content.Context;

import io.airlift.compress.zstd.ZstdInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** Compressed tar archives shipped as assets. */
public final class TarCompressorUtils {
    public enum Type {ZSTD}

    /** Decides per entry: the entry to extract (possibly another one), or null to skip it. */
    public interface OnExtractFileListener {
        TarArchiveEntry onExtractFile(TarArchiveEntry entry, long size);
    }

    private TarCompressorUtils() {}

    public static boolean extract(Type type, Context context, String assetFile, File destination) {
        return extract(type, context, assetFile, destination, null);
    }

    public static boolean extract(Type type, Context context, String assetFile, File destination, OnExtractFileListener listener) {
        try (InputStream source = context.getAssets().open(assetFile);
             TarArchiveInputStream tar = new TarArchiveInputStream(decompress(type, new BufferedInputStream(source)))) {
            // The trailing separator makes the prefix test exact: for destination /data/x, the
            // file /data/xy/a does not count as inside.
            String root = destination.getCanonicalPath() + File.separator;
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                if (listener != null && (entry = listener.onExtractFile(entry, entry.getSize())) == null) continue;
                File file = new File(destination, entry.getName());
                // Entries that would land outside the destination are skipped.
                if (!(file.getCanonicalPath() + File.separator).startsWith(root)) continue;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here because a folder's entry may come later in the archive
                // or be absent.
                file.getParentFile().mkdirs();
                if (entry.isSymbolicLink()) {
                    // Deleting first lets a link replace an existing file or folder, since
                    // createSymbolicLink fails when its path is taken.
                    FileUtils.delete(file);
                    // The link target is kept exactly as the archive stores it, whether relative
                    // or absolute.
                    Files.createSymbolicLink(file.toPath(), new File(entry.getLinkName()).toPath());
                    continue;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    tar.transferTo(out);
                }
                // 0100 is octal, the owner execute bit; setExecutable(true, false) grants execute
                // to all users.
                if ((entry.getMode() & 0100) != 0) file.setExecutable(true, false);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static InputStream decompress(Type type, InputStream in) throws IOException {
        return new ZstdInputStream(in);
    }
}
