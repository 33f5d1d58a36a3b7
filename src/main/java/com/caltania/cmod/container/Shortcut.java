/*
 * Reads one .desktop file of a container and keeps the key=value lines of its [Extra Data] section
 * in a map, which callers read with a fallback and change with putExtra. saveData rewrites the
 * file, keeping the lines of every other section and appending that map as a single [Extra Data]
 * section at the end. loadSaveRoots matches folder names in the Wine user's profile against the
 * shortcut's name to find save folders.
 */
package com.caltania.cmod.container;

import com.caltania.cmod.core.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A game shortcut: a .desktop file of a container, its name and the [Extra Data] it carries.
 */
public class Shortcut {
    public final Container container;
    public final File file;
    public final String name;
    private final HashMap<String, String> extraData = new HashMap<>();

    public Shortcut(Container container, File file) {
        this.container = container;
        this.file = file;
        String fileName = file.getName();
        // Strips the 8-character extension, e.g. "Game.desktop" gives "Game".
        name = fileName.endsWith(".desktop") ? fileName.substring(0, fileName.length() - 8) : fileName;
        String text = FileUtils.readString(file);
        // An unreadable file leaves the extras empty.
        if (text == null) return;
        boolean extra = false;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("[")) {
                // Each section header toggles parsing, so only lines inside [Extra Data] are read.
                extra = line.equals("[Extra Data]");
            } else if (extra && line.contains("=")) {
                // Splits at the first '=', so "args=-w=1" gives key "args" and value "-w=1"; a
                // repeated key keeps its last value.
                int index = line.indexOf('=');
                extraData.put(line.substring(0, index), line.substring(index + 1));
            }
        }
    }

    public void putExtra(String name, String value) {
        if (value != null) extraData.put(name, value);
        else extraData.remove(name);
    }

    /** Writes the file again: its other sections as they were, then [Extra Data] with the extras. */
    public void saveData() {
        String text = FileUtils.readString(file);
        StringBuilder out = new StringBuilder();
        boolean extra = false;
        if (text != null) for (String line : text.split("\n")) {
            // Every [Extra Data] line, header included, is dropped here because one fresh section
            // is appended below.
            if (line.trim().startsWith("[")) extra = line.trim().equals("[Extra Data]");
            if (!extra) out.append(line).append('\n');
        }
        out.append("[Extra Data]\n");
        // Entries come out in HashMap order, not in the order they were read.
        for (java.util.Map.Entry<String, String> entry : extraData.entrySet()) out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        FileUtils.writeString(file, out.toString());
    }

    public String getExtra(String name) {
        return getExtra(name, "");
    }

    public String getExtra(String name, String fallback) {
        String value = extraData.get(name);
        return value != null ? value : fallback;
    }

    /**
     * The game's save folders: folders named like the game (letters and digits, any case) in the
     * common save locations of the Wine user's profile.
     */
    public List<String> loadSaveRoots() {
        // Letters and digits only, lowercased, e.g. "Half-Life 2" gives "halflife2", which also
        // matches a folder named "Half Life 2"; an empty key matches nothing.
        String key = name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        File profile = new File(container.getRootDir(), ".wine/drive_c/users/xuser");
        String[] locations = {"Documents/My Games", "Saved Games", "AppData/Local", "AppData/LocalLow", "AppData/Roaming", "Documents"};
        ArrayList<String> roots = new ArrayList<>();
        for (String location : locations) {
            File[] dirs = new File(profile, location).listFiles(File::isDirectory);
            if (dirs == null) continue;
            for (File dir : dirs) {
                if (!key.isEmpty() && dir.getName().replaceAll("[^A-Za-z0-9]", "").toLowerCase().equals(key)) roots.add(dir.getPath());
            }
        }
        return roots;
    }
}
