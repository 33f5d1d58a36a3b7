/*
 * Keeps an in-memory index of installed content packages by type, rebuilt from disk by
 * syncContents. A profile's install folder is always derived as contents/<lowercased
 * type>/<verName>-<verCode>. A folder counts as installed only when its profile.json parses and
 * maps back to that same folder. install and removeContent change the disk and then call
 * syncContents. The lookups read only the index, so they find nothing until a sync has run.
 */
package com.caltania.cmod.contents;

import android.content.Context;

import com.caltania.cmod.core.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Installed contents, one folder per package under files/contents/&lt;type&gt;/&lt;verName&gt;-&lt;verCode&gt;, each
 * with its profile.json.
 */
public class ContentsManager {
    private final Context context;
    /**
     * EnumMap iterates in declaration order, so getProfileByEntryName searches Freedreno, then
     * Wine, then Proton.
     */
    private final Map<ContentProfile.ContentType, List<ContentProfile>> installed = new EnumMap<>(ContentProfile.ContentType.class);

    public ContentsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static File getContentTypeDir(Context context, ContentProfile.ContentType type) {
        // Locale.ROOT keeps the lowercasing independent of the device language; Proton always
        // gives contents/proton.
        return new File(context.getFilesDir(), "contents/" + type.toString().toLowerCase(Locale.ROOT));
    }

    public static File getInstallDir(Context context, ContentProfile profile) {
        return new File(getContentTypeDir(context, profile.type), profile.verName + "-" + profile.verCode);
    }

    public static String getEntryName(ContentProfile profile) {
        // Uses the display name unchanged: Wine with version 9.0 and code 2 gives Wine-9.0-2.
        return profile.type + "-" + profile.verName + "-" + profile.verCode;
    }

    /** Reads the installed profiles again from disk; folders without a readable profile are skipped. */
    public void syncContents() {
        installed.clear();
        for (ContentProfile.ContentType type : ContentProfile.ContentType.values()) {
            List<ContentProfile> profiles = new ArrayList<>();
            // listFiles returns null while the type folder does not exist, and that type then maps
            // to an empty list.
            File[] dirs = getContentTypeDir(context, type).listFiles();
            if (dirs != null) for (File dir : dirs) {
                // Any exception while reading or parsing one folder's profile skips only that
                // folder.
                try {
                    ContentProfile profile = ContentProfile.fromJson(new JSONObject(FileUtils.readString(new File(dir, "profile.json"))));
                    // A Wine profile under the proton folder, or one whose name and code point to
                    // another folder, is left out.
                    if (profile != null && profile.type == type && getInstallDir(context, profile).equals(dir)) profiles.add(profile);
                } catch (Exception ignored) {
                }
            }
            installed.put(type, profiles);
        }
    }

    public List<ContentProfile> getInstalledProfiles(ContentProfile.ContentType type) {
        List<ContentProfile> profiles = installed.get(type);
        // For an indexed type this returns the index's own list, which the next sync replaces
        // rather than updates.
        return profiles != null ? profiles : new ArrayList<>();
    }

    public ContentProfile getProfileByEntryName(String entryName) {
        for (List<ContentProfile> profiles : installed.values()) {
            for (ContentProfile profile : profiles) if (getEntryName(profile).equals(entryName)) return profile;
        }
        return null;
    }

    /**
     * Installs a content package: a ZIP holding its profile.json and files. It is unpacked into a
     * staging folder first and moved to its install folder only when the profile is valid; an
     * installed version is refused.
     */
    public ContentProfile install(File archive) throws IOException {
        // A file that LocalDriverArchive.isZip rejects fails here, before any folder is created.
        try (InputStream in = new FileInputStream(archive)) {
            if (!LocalDriverArchive.isZip(in)) throw new IOException("Not a content package");
        }
        File root = new File(context.getFilesDir(), "contents");
        root.mkdirs();
        // The staging folder sits under contents itself, so the later renameTo stays within the
        // same storage.
        File staging = Files.createTempDirectory(root.toPath(), ".install-").toFile();
        try {
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
                LocalDriverArchive.extract(in, staging);
            }
            ContentProfile profile = null;
            try {
                profile = ContentProfile.fromJson(new JSONObject(FileUtils.readString(new File(staging, "profile.json"))));
            } catch (Exception ignored) {
            }
            if (profile == null) throw new IOException("Not a content package");
            File target = getInstallDir(context, profile);
            // Canonical paths catch a verName such as ../x: with code 1 the target resolves to
            // contents/x-1, whose parent is not the type folder, so the package is refused.
            if (!getContentTypeDir(context, profile.type).getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) throw new IOException("Not a content package");
            target.getParentFile().mkdirs();
            // The same message covers an existing target and a failed rename.
            if (target.exists() || !staging.renameTo(target)) throw new IOException("This version is already installed");
            syncContents();
            return profile;
        } finally {
            // Also runs on success; after the rename the staging path is gone, so this finds
            // nothing there. On failure it removes the partly extracted files.
            FileUtils.delete(staging);
        }
    }

    public void removeContent(ContentProfile profile) {
        FileUtils.delete(getInstallDir(context, profile));
        syncContents();
    }
}
