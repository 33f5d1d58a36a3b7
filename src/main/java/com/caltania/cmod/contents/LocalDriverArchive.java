/*
 * Checks ZIP signatures and unpacks driver archives into a directory. Every entry name goes
 * through resolveEntry, which rejects absolute names and any name whose canonical path does not
 * lie strictly below the root.
 */
package com.caltania.cmod.contents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class LocalDriverArchive {
    private LocalDriverArchive() {}

    public static boolean isZip(InputStream in) throws IOException {
        if (in == null) return false;
        // This consumes four bytes from the stream. A short stream yields -1 values and therefore
        // false.
        int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
        return b0 == 0x50 && b1 == 0x4b && ((b2 == 0x03 && b3 == 0x04)
            || (b2 == 0x05 && b3 == 0x06) || (b2 == 0x07 && b3 == 0x08));
    }

    public static File resolveEntry(File root, String name) throws IOException {
        if (name == null || name.isEmpty()) throw new IOException("Empty driver ZIP entry");
        String normalized = name.replace('\\', '/');
        // The regex catches drive-letter names such as "C:foo" once backslashes have become
        // slashes.
        if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")) {
            throw new IOException("Absolute path in driver ZIP");
        }
        root = root.getCanonicalFile();
        File target = new File(root, normalized).getCanonicalFile();
        // Canonicalizing resolves ".." parts. "../x" lands outside the root, and "." or "a/.."
        // equals the root, so all of these throw.
        if (root.equals(target) || !target.toPath().startsWith(root.toPath())) {
            throw new IOException("Unsafe path in driver ZIP");
        }
        return target;
    }

    /** Unpacks every entry of [zip] under root, each placed through resolveEntry. */
    public static void extract(ZipInputStream zip, File root) throws IOException {
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            File out = resolveEntry(root, e.getName());
            if (e.isDirectory()) { out.mkdirs(); continue; }
            // The parent is never null here, because resolveEntry only returns paths strictly
            // below the root.
            out.getParentFile().mkdirs();
            try (FileOutputStream output = new FileOutputStream(out)) { zip.transferTo(output); }
        }
    }
}
