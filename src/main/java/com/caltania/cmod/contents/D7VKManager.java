package com.caltania.cmod.contents;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DirectDraw wrappers a container can use: Wine's own ("none") and each installed D7VK version,
 * one folder per version under files/contents/d7vk.
 */
public final class D7VKManager {
    private D7VKManager() {}

    public static List<String> getWrapperEntries(Context context) {
        List<String> entries = new ArrayList<>();
        entries.add("none");
        String[] versions = new File(context.getFilesDir(), "contents/d7vk").list();
        if (versions != null) {
            Arrays.sort(versions);
            for (String version : versions) entries.add("d7vk-" + version);
        }
        return entries;
    }

    public static String getWrapperLabel(String entry) {
        return entry.startsWith("d7vk-") ? "D7VK " + entry.substring(5) : "WineD3D (builtin)";
    }
}
