package com.caltania.cmod.container;

import com.caltania.cmod.core.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A Wine container: a folder of its own holding its config file, container.json.
 */
public class Container {
    public static final String CONFIG_FILE_NAME = "container.json";
    public final int id;
    private final File rootDir;
    private String name = "";
    private String screenSize = "1280x720";
    private String wineVersion = "";
    private String emulator = "";
    private boolean useDisplayX;
    private boolean rendererNative;
    private JSONObject extraData = new JSONObject();

    public Container(int id, File rootDir) {
        this.id = id;
        this.rootDir = rootDir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getConfigFile() {
        return new File(rootDir, CONFIG_FILE_NAME);
    }

    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public void setWineVersion(String wineVersion) {
        this.wineVersion = wineVersion;
    }

    public String getWineVersion() {
        return wineVersion;
    }

    public String getEmulator() {
        return emulator;
    }

    public void setEmulator(String emulator) {
        this.emulator = emulator;
    }

    public boolean getUseDisplayX() {
        return useDisplayX;
    }

    public void setUseDisplayX(boolean useDisplayX) {
        this.useDisplayX = useDisplayX;
    }

    public boolean isRendererNative() {
        return rendererNative;
    }

    public void setRendererNative(boolean rendererNative) {
        this.rendererNative = rendererNative;
    }

    public String getExtra(String name) {
        return getExtra(name, "");
    }

    public String getExtra(String name, String fallback) {
        return extraData.optString(name, fallback);
    }

    public void putExtra(String name, Object value) {
        try {
            if (value != null) extraData.put(name, value);
            else extraData.remove(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads container.json; false when it is missing or not valid JSON. */
    public boolean loadData() {
        String text = FileUtils.readString(getConfigFile());
        if (text == null) return false;
        try {
            JSONObject data = new JSONObject(text);
            name = data.optString("name", name);
            screenSize = data.optString("screenSize", screenSize);
            wineVersion = data.optString("wineVersion", wineVersion);
            emulator = data.optString("emulator", emulator);
            useDisplayX = data.optBoolean("useDisplayX", useDisplayX);
            rendererNative = data.optBoolean("rendererNative", rendererNative);
            JSONObject extras = data.optJSONObject("extraData");
            if (extras != null) extraData = extras;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void saveData() {
        try {
            JSONObject data = new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("screenSize", screenSize)
                    .put("wineVersion", wineVersion)
                    .put("emulator", emulator)
                    .put("useDisplayX", useDisplayX)
                    .put("rendererNative", rendererNative)
                    .put("extraData", extraData);
            rootDir.mkdirs();
            FileUtils.writeString(getConfigFile(), data.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
