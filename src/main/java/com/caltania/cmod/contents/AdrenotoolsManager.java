package com.caltania.cmod.contents;

import android.content.Context;
import android.net.Uri;

import com.caltania.cmod.core.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipInputStream;

/**
 * Vulkan drivers for Adrenotools: one folder per driver under files/contents/adrenotools, holding
 * the package's meta.json and the driver library it names.
 */
public class AdrenotoolsManager {
    private final Context context;

    public AdrenotoolsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private File root() {
        return new File(context.getFilesDir(), "contents/adrenotools");
    }

    /**
     * Unpacks a driver ZIP; the id is the package's meta.json name, e.g. "Turnip 27.0.0" gives
     * "turnip27.0.0". Returns null for anything that is not a driver ZIP or is already installed.
     */
    public String installDriver(Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (!LocalDriverArchive.isZip(in)) return null;
        } catch (Exception e) {
            return null;
        }
        root().mkdirs();
        File staging = null;
        try {
            staging = Files.createTempDirectory(root().toPath(), ".import-").toFile();
            try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
                LocalDriverArchive.extract(zip, staging);
            }
            JSONObject meta = new JSONObject(FileUtils.readString(new File(staging, "meta.json")));
            String id = meta.optString("name").replaceAll("[^A-Za-z0-9._-]", "").toLowerCase(Locale.ROOT);
            String library = meta.optString("libraryName");
            if (id.isEmpty() || library.isEmpty() || !LocalDriverArchive.resolveEntry(staging, library).isFile()) return null;
            File target = new File(root(), id);
            return !target.exists() && staging.renameTo(target) ? id : null;
        } catch (Exception e) {
            return null;
        } finally {
            FileUtils.delete(staging);
        }
    }

    public void removeDriver(String id) {
        if (id != null && !id.isEmpty() && !id.startsWith(".") && id.equals(new File(id).getName())) FileUtils.delete(new File(root(), id));
    }
}
