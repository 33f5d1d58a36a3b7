/*
 * Handles Freedreno OpenGL driver packages imported from zip files, and bundled OpenGL drivers
 * unpacked from app assets. isFreedreno reads only the package metadata. install unpacks a zip
 * into a hidden staging directory under the driver root, checks the metadata and library
 * dependencies, writes profile.json, then renames the staging directory to the new version id.
 * versions and versionLabels list the installed directories after the "Bundled" entry. resolve
 * turns a selected type and version into a directory holding libGL.so.1, and unpacks the bundled
 * archive for a type on first use.
 */
package com.caltania.cmod.contents;

import android.content.Context;
import android.net.Uri;

import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.core.TarCompressorUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenGLDriverManager {
    public static final String BUNDLED = "Bundled";
    private final Context context;
    public OpenGLDriverManager(Context context) { this.context = context.getApplicationContext(); }
    private File root() { return ContentsManager.getContentTypeDir(context, ContentProfile.ContentType.CONTENT_TYPE_FREEDRENO); }
    /**
     * Reads at most 4096 entries. The result comes from the first meta.json entry: true only when
     * its "type" is "freedreno", ignoring case. A metadata entry over 64 KiB throws, and an
     * archive without meta.json gives false.
     */
    public static boolean isFreedreno(Context context, Uri uri) throws Exception {
        try(ZipInputStream in = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
            int count = 0;
            for (ZipEntry e; (e = in.getNextEntry()) != null && ++count <= 4096;) {
                if (e.getName().equals("meta.json")) {
                    var out = new ByteArrayOutputStream(); var b = new byte[4096]; int r;
                    while ((r = in.read(b)) != -1) { if (out.size() + r > 65536) throw new IOException("Driver metadata too large"); out.write(b, 0, r); }
                    return "freedreno".equalsIgnoreCase(new JSONObject(out.toString("UTF-8")).optString("type"));
                }
            }
        }
        return false;
    }
    /**
     * Returns "Bundled" followed by the visible entries that contain a meta.json file. Names
     * starting with "." are skipped, which hides the staging directories. A missing root makes
     * listFiles return null and leaves just "Bundled".
     */
    public List<String> versions() {
        var result = new ArrayList<String>(); result.add(BUNDLED);
        var files = root().listFiles();
        if (files != null) for (var f : files) if (!f.getName().startsWith(".") && new File(f, "meta.json").isFile()) result.add(f.getName());
        // Only the tail is sorted, so "Bundled" always stays first.
        Collections.sort(result.subList(1, result.size())); return result;
    }
    public String versionLabel(String value) {
        if (value == null || value.isEmpty() || BUNDLED.equals(value)) return "26.3.0";
        // The value is used only when it is a bare name with no separators and is not "." or "..",
        // so the lookup stays one level under the driver root.
        if (value.equals(new File(value).getName()) && !value.equals(".") && !value.equals("..")) {
            try {
                // If reading or parsing fails, or no x.y.z version is found, the raw id is
                // returned instead.
                String m = shortMesaVersion(new JSONObject(FileUtils.readString(new File(new File(root(), value), "meta.json"))).optString("driverVersion"));
                if (!m.isEmpty()) return m;
            } catch (Exception ignored) {}
        }
        return value;
    }
    /**
     * Returns the first digit triple, so "Mesa 24.1.2-devel" gives "24.1.2". Null or no match
     * gives "".
     */
    public static String shortMesaVersion(String value) {
        var m = Pattern.compile("\\d+\\.\\d+\\.\\d+").matcher(value == null ? "" : value);
        return m.find() ? m.group() : "";
    }
    public Map<String, String> versionLabels(String selected) {
        // A selected id that is not installed is still added, so the current choice keeps an
        // entry.
        var versions = versions(); if (selected != null && !selected.isEmpty() && !versions.contains(selected)) versions.add(selected);
        var result = new LinkedHashMap<String, String>(); var used = new HashSet<String>();
        // Clashing labels get the id appended. If two ids both read "24.1.2", the second becomes
        // "24.1.2 (id)".
        for (var id : versions) { var label = versionLabel(id); if (!used.add(label)) { label += " (" + id + ")"; used.add(label); } result.put(id, label); }
        return result;
    }
    public String install(Uri uri) throws Exception {
        // The ".import-" prefix keeps an unfinished import out of versions(). The finally block
        // deletes the staging directory on every path.
        root().mkdirs(); File staging = Files.createTempDirectory(root().toPath(), ".import-").toFile();
        try {
            int count = 0;
            try(ZipInputStream in = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
                long total = 0; var names = new HashSet<String>();
                for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                    // Accepts up to 8 file entries, rejecting directories and duplicate names.
                    // Only meta.json, libGL.so.1, or libgallium*.so with no path separator may
                    // appear.
                    String name = e.getName(); if (++count > 8 || e.isDirectory() || !names.add(name) || (!name.equals("meta.json") && !name.equals("libGL.so.1") && !name.matches("libgallium[^/\\\\]*\\.so")))
                        throw new IOException("Unexpected Freedreno package entry: " + name);
                    File out = LocalDriverArchive.resolveEntry(staging, name); var b = new byte[16384]; int r;
                    // The 256 MiB cap counts the bytes of all entries together, not of each file.
                    try(var output = new FileOutputStream(out)) {
                        while ((r = in.read(b)) != -1) if ((total += r) > 256L*1024*1024) throw new IOException("Driver too large");
                        else output.write(b, 0, r);
                    }
                }
            }
            File metaFile = new File(staging, "meta.json");
            // Oversized metadata is rejected before it is read into memory.
            if (metaFile.length() > 65536) throw new IOException("Metadata too large");
            var meta = new JSONObject(FileUtils.readString(metaFile));
            if (!"freedreno".equalsIgnoreCase(meta.optString("type")) || meta.optInt("schemaVersion") != 1 || !"libGL.so.1".equals(meta.optString("libraryName"))) throw new IOException("Invalid Freedreno metadata");
            String rawName = meta.optString("name").trim(), rawVersion = meta.optString("packageVersion").trim();
            if (rawName.isEmpty() || rawVersion.isEmpty()) throw new IOException("Missing driver name/version");
            // Characters outside letters, digits, dot, underscore and hyphen become "_". Name
            // "Mesa Turnip" with version "24.1 rc" gives "Mesa_Turnip-24.1_rc-1".
            String id = (rawName + "-" + rawVersion).replaceAll("[^A-Za-z0-9._-]", "_") + "-1";
            File libGl = new File(staging, "libGL.so.1"); String gallium = null;
            // If libGL.so.1 lists several libgallium*.so dependencies, the last one wins.
            for (String dependency : ElfLibrary.dependencies(libGl)) if (dependency.startsWith("libgallium") && dependency.endsWith(".so")) gallium = dependency;
            // A count of exactly 3 means the package held meta.json, libGL.so.1 and a single
            // gallium library.
            if (gallium == null || gallium.contains("/") || count != 3) throw new IOException("Missing paired Gallium dependency");
            // The return value of the gallium check is discarded.
            ElfLibrary.dependencies(new File(staging, gallium)); aliases(staging, libGl);
            // versionName drops the trailing "-1" from the id.
            FileUtils.writeString(new File(staging, "profile.json"), new JSONObject().put("type", "Freedreno").put("versionName", id.substring(0, id.length()-2)).put("versionCode", 1)
                .put("description", meta.optString("description", rawName)).put("files", new JSONArray()).toString());
            File target = new File(root(), id);
            // A failed rename is reported with the same message as an existing target.
            if (target.exists() || !staging.renameTo(target)) throw new IOException("Driver version already installed");
            return id;
        } finally { FileUtils.delete(staging); }
    }
    /**
     * Copies, rather than links, the chosen libGL to every missing libGL name. If
     * libglapi.so.0.0.0 is present, it is also copied to its shorter names.
     */
    private static void aliases(File dir, File libGl) throws IOException {
        for (String name : new String[]{"libGL.so", "libGL.so.1", "libGL.so.1.5.0"}) { File f = new File(dir, name); if (!f.equals(libGl) && !f.exists()) Files.copy(libGl.toPath(), f.toPath()); }
        File api = new File(dir, "libglapi.so.0.0.0"); if (api.isFile()) for (String name : new String[]{"libglapi.so", "libglapi.so.0"}) { File f = new File(dir, name); if (!f.exists()) Files.copy(api.toPath(), f.toPath()); }
    }
    /**
     * Installed packages are used only for type "freedreno" with a non-empty version other than
     * "Bundled". Everything else goes through the bundled path, keyed by type.
     */
    public synchronized File resolve(String type, String version) throws Exception {
        if ("freedreno".equals(type) && version != null && !version.isEmpty() && !BUNDLED.equals(version)) {
            if (!versions().contains(version)) throw new IOException("Selected Freedreno version is not installed: " + version);
            File d = new File(root(), version); File[] gallium = d.listFiles((dir,n)->n.startsWith("libgallium") && n.endsWith(".so"));
            // An installed version is usable only with libGL.so.1, libGL.so and exactly one
            // libgallium*.so file.
            if (new File(d, "libGL.so.1").isFile() && new File(d, "libGL.so").isFile() && gallium != null && gallium.length == 1 && gallium[0].isFile()) return d;
            throw new IOException("Incomplete Freedreno installation");
        }
        File bundled = new File(context.getFilesDir(), "opengl-bundled-v1"); bundled.mkdirs(); File target = new File(bundled, type);
        // An existing libGL.so.1 marks a finished bundled install, so extraction happens once per
        // type.
        if (new File(target, "libGL.so.1").isFile()) return target;
        File staging = Files.createTempDirectory(bundled.toPath(), ".install-").toFile();
        try {
            if (!TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context, "graphics_driver/opengl_" + type + ".tzst", staging)) throw new IOException("Cannot install bundled OpenGL driver");
            // Accepts either libGL.so.1 or libGL.so.1.5.0 inside the archive's usr/lib.
            File lib = new File(staging, "usr/lib"), gl = new File(lib, "libGL.so.1"); if (!gl.isFile()) gl = new File(lib, "libGL.so.1.5.0"); if (!gl.isFile()) throw new IOException("Bundled libGL missing");
            aliases(lib, gl);
            // A target without libGL.so.1 means an earlier install stopped halfway, so it fails
            // here rather than being overwritten.
            if (target.exists()) throw new IOException("Incomplete bundled driver installation");
            // Only usr/lib is moved into place. The rest of the staging tree is removed in
            // finally.
            if (!lib.renameTo(target)) throw new IOException("Cannot finalize bundled OpenGL driver");
        } finally { FileUtils.delete(staging); }
        return target;
    }
}
