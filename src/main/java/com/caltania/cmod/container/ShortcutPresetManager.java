/*
 * Exports and imports a shortcut's per-game settings as a .desktop-style text file whose "[Extra
 * Data]" section holds key=value lines. effectiveSettings merges the shortcut's extras over
 * container defaults, writeSettings serialises that map, and read/readExtra parse a file back into
 * an ordered map. apply then copies the chosen groups onto a shortcut and saves it. GROUPS and
 * KEYS are parallel arrays indexed by group, and apply's flag array must match KEYS in length.
 */
package com.caltania.cmod.container;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShortcutPresetManager {
    private ShortcutPresetManager() {}
    /**
     * Caps the total bytes read from a preset, checked before each chunk is appended.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Label at index i names the key list KEYS[i]; allGroups returns one flag per entry.
     */
    public static final String[] GROUPS = {"Graphics / Renderer", "DXVK / VKD3D", "Box64 / FEXCore", "Environment Variables", "Display / FPS", "Input Controls"};
    /**
     * Only these keys are exported or applied; other keys in a parsed file stay in the map but
     * apply never copies them.
     */
    public static final String[][] KEYS = {
        {"graphicsDriver", "graphicsDriverConfig", "renderer", "rendererNative", "rendererDriver", "rendererPresentMode", "rendererFilterMode", "surfaceFormat", "useDisplayX", "trueDisplayX", "displayXPerformanceMode", "displayXPresentAtRefreshRate", "displayXPresentMode", "displayXDynamicRange", "displayXPrecisePresentation", "displayServer", "blacklistedExtensions"},
        {"dxwrapper", "dxwrapperConfig", "wincomponents"},
        {"emulator", "box64Version", "box64Preset", "fexcoreVersion", "fexcorePreset", "forceSsbs"},
        {"envVars", "lc_all", "autoMesaGlVersionOverride"},
        {"screenSize", "fullscreenStretched", "frameGen", "frameGenMultiplier", "frameGenTargetRate", "frameGenFlowScale", "sharpnessEffect", "sharpnessLevel", "sharpnessDenoise"},
        {"controlsProfile", "inputType", "exclusiveXInput", "disableXinput", "enableRelativeMouse", "disableMouse", "hideCursor", "simTouchScreen", "syncCpuTopology", "cpuList"}
    };

    public static Map<String, String> read(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A content provider may return null instead of throwing, so that case becomes an
            // IOException too.
            if (in == null) throw new IOException("Cannot open preset");
            return readExtra(in);
        }
    }

    public static Map<String,String> readExtra(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            // With 4096-byte reads, 64 full chunks reach exactly 262144 bytes and pass; one more
            // byte of input fails.
            if (output.size() + read > MAX_BYTES) throw new IOException("Preset too large");
            output.write(buffer, 0, read);
        }
        String text = output.toString(StandardCharsets.UTF_8.name());
        // Only checks that the header text appears somewhere, not that it comes first.
        if (!text.contains("[Desktop Entry]")) throw new IOException("Not a .desktop file");
        LinkedHashMap<String,String> values = new LinkedHashMap<>();
        String section = "";
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line.trim();
            // Tracks the current section so that only lines under "[Extra Data]" are parsed; lines
            // starting with # are skipped.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) section = trimmed.substring(1, trimmed.length() - 1);
            else if ("Extra Data".equals(section) && !trimmed.startsWith("#")) {
                int equals = line.indexOf('=');
                // A value of 0 means an empty key and -1 means no '=', and both lines are dropped.
                // The key is trimmed but the value is kept verbatim.
                if (equals > 0) {
                    String key = line.substring(0, equals).trim();
                    String value = line.substring(equals + 1);
                    // Values over 16 KiB are dropped silently; a repeated key keeps its first
                    // position but takes the later value.
                    if (value.length() <= 16 * 1024) values.put(key, value);
                }
            }
        }
        return values;
    }

    public static Map<String,String> effectiveSettings(Shortcut shortcut) {
        LinkedHashMap<String,String> values = new LinkedHashMap<>();
        Container container = shortcut.container;
        // Only these keys have container fallbacks; every other key falls back to "" and is
        // omitted unless the shortcut sets it.
        HashMap<String,String> defaults = new HashMap<>();
        defaults.put("screenSize", container.getScreenSize());
        defaults.put("graphicsDriver", container.getGraphicsDriver());
        defaults.put("graphicsDriverConfig", container.getGraphicsDriverConfig());
        defaults.put("dxwrapper", container.getDXWrapper());
        defaults.put("dxwrapperConfig", container.getDXWrapperConfig());
        defaults.put("emulator", container.getEmulator());
        defaults.put("box64Version", container.getBox64Version());
        defaults.put("box64Preset", container.getBox64Preset());
        defaults.put("fexcoreVersion", container.getFEXCoreVersion());
        defaults.put("fexcorePreset", container.getFEXCorePreset());
        defaults.put("envVars", container.getEnvVars());
        defaults.put("wincomponents", container.getWinComponents());
        defaults.put("lc_all", container.getLC_ALL());
        defaults.put("inputType", String.valueOf(container.getInputType()));
        defaults.put("cpuList", container.getCPUList(true));
        defaults.put("displayServer", container.getExtra("displayServer", "native"));
        for (int group = 0; group < KEYS.length; group++)
            for (String key : KEYS[group]) {
                // The shortcut's own extra wins over the container default. For example, a
                // shortcut without "renderer" yields "", so the key is left out.
                String value = shortcut.getExtra(key, defaults.getOrDefault(key, ""));
                if (!value.isEmpty()) values.put(key, value);
            }
        return values;
    }

    public static void writeSettings(Context context, Uri uri, Shortcut shortcut) throws IOException {
        Map<String,String> values = effectiveSettings(shortcut);
        StringBuilder desktop = new StringBuilder("[Desktop Entry]\nType=Application\nName=Game Settings\nX-Caltania-Preset-Version=1\n\n[Extra Data]\n");
        for (Map.Entry<String,String> entry : values.entrySet()) {
            // A value containing a line break would split into extra lines on re-read, so the
            // entry is skipped.
            if (entry.getValue().contains("\n") || entry.getValue().contains("\r")) continue;
            desktop.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        // Mode "wt" truncates any existing file before writing.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("Cannot write preset");
            out.write(desktop.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void apply(Shortcut shortcut, Map<String,String> values, boolean[] groups) {
        if (groups.length != KEYS.length) throw new IllegalArgumentException("Invalid groups");
        for (int group = 0; group < KEYS.length; group++) if (groups[group])
            for (String key : KEYS[group]) if (values.containsKey(key)) shortcut.putExtra(key, values.get(key));
        // Persists once, after all puts.
        shortcut.saveData();
    }

    public static boolean[] allGroups() {
        return new boolean[]{true, true, true, true, true, true};
    }
}
