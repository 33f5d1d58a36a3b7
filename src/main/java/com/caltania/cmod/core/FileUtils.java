package com.caltania.cmod.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
    private FileUtils() {}

    /** The file's text, or null when it cannot be read. */
    public static String readString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeString(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies a file or a whole folder into target; links are copied as links. */
    public static boolean copy(File source, File target) {
        try {
            if (Files.isSymbolicLink(source.toPath())) {
                Files.createSymbolicLink(target.toPath(), Files.readSymbolicLink(source.toPath()));
            } else if (source.isDirectory()) {
                if (!target.isDirectory() && !target.mkdirs()) return false;
                File[] children = source.listFiles();
                if (children != null) for (File child : children) {
                    if (!copy(child, new File(target, child.getName()))) return false;
                }
            } else {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file or a whole folder (links are removed, not followed); true when nothing is left. */
    public static boolean delete(File file) {
        if (file == null) return false;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        return file.delete() || !file.exists();
    }

    /**
     * The path of a file URI or of a document tree on primary storage ("primary:Games" gives
     * the Games folder of external storage); null for any other URI.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!DocumentsContract.isTreeUri(uri)) return null;
        String[] parts = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
        if (parts.length < 2 || !"primary".equals(parts[0])) return null;
        return new File(Environment.getExternalStorageDirectory(), parts[1]).getPath();
    }
}
