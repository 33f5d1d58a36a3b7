/*
 * Holds one container's settings in memory and moves them to and from container.json in its root
 * folder. Plain settings each have a field with a default, while renderer, display and audio
 * settings live in the extraData JSON object as strings under fixed names, read through getExtra
 * with a fallback. loadData lays whatever keys the file holds over the current values, and
 * saveData writes every field plus extraData back, creating the folder first. The id and root
 * folder are fixed at construction.
 */
package com.caltania.cmod.container;

import com.caltania.cmod.core.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A Wine container: a folder of its own holding its config file, container.json.
 */
public class Container {
    /**
     * Name of the config file inside the root folder, used by getConfigFile for both loading and
     * saving.
     */
    public static final String CONFIG_FILE_NAME = "container.json";
    /**
     * Set at construction; ContainerManager passes the numeric folder name, and saveData writes it
     * to the file while loadData never reads it back.
     */
    public final int id;
    private final File rootDir;
    private String name = "";
    /**
     * Default kept when container.json has no screenSize key, because loadData falls back to the
     * current value.
     */
    private String screenSize = "1280x720";
    private String wineVersion = "";
    private String emulator = "";
    private String graphicsDriver = "";
    private String graphicsDriverConfig = "";
    private String dxwrapper = "";
    private String dxwrapperConfig = "";
    private String box64Version = "";
    private String box64Preset = "";
    private String fexcoreVersion = "";
    private String fexcorePreset = "";
    private String envVars = "";
    private String wincomponents = "";
    private String lc_all = "";
    /**
     * Starts at 0, and like the two booleans below keeps its Java default unless container.json
     * sets it.
     */
    private int inputType;
    private String cpuList = "";
    private boolean useDisplayX;
    private boolean rendererNative;
    /**
     * String-valued settings under fixed names; loadData replaces this whole object when the file
     * has an extraData object, so names put before loading are dropped rather than merged.
     */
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

    /** Where the container's .desktop shortcuts live: the Wine user's desktop. */
    public File getDesktopDir() {
        // Fixed under the root folder; ContainerManager.loadShortcuts lists the .desktop files
        // found here.
        return new File(rootDir, ".wine/drive_c/users/xuser/Desktop");
    }

    /** The icon folder of one square size, e.g. 64 for 64x64 icons. */
    public File getIconsDir(int size) {
        return new File(rootDir, ".local/share/icons/hicolor/" + size + "x" + size + "/apps");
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

    public String getGraphicsDriver() {
        return graphicsDriver;
    }

    public void setGraphicsDriver(String graphicsDriver) {
        this.graphicsDriver = graphicsDriver;
    }

    public String getGraphicsDriverConfig() {
        return graphicsDriverConfig;
    }

    public void setGraphicsDriverConfig(String graphicsDriverConfig) {
        this.graphicsDriverConfig = graphicsDriverConfig;
    }

    public String getDXWrapper() {
        return dxwrapper;
    }

    public void setDXWrapper(String dxwrapper) {
        this.dxwrapper = dxwrapper;
    }

    public String getDXWrapperConfig() {
        return dxwrapperConfig;
    }

    public void setDXWrapperConfig(String dxwrapperConfig) {
        this.dxwrapperConfig = dxwrapperConfig;
    }

    public String getBox64Version() {
        return box64Version;
    }

    public void setBox64Version(String box64Version) {
        this.box64Version = box64Version;
    }

    public String getBox64Preset() {
        return box64Preset;
    }

    public void setBox64Preset(String box64Preset) {
        this.box64Preset = box64Preset;
    }

    public String getFEXCoreVersion() {
        return fexcoreVersion;
    }

    public void setFEXCoreVersion(String fexcoreVersion) {
        this.fexcoreVersion = fexcoreVersion;
    }

    public String getFEXCorePreset() {
        return fexcorePreset;
    }

    public void setFEXCorePreset(String fexcorePreset) {
        this.fexcorePreset = fexcorePreset;
    }

    public String getEnvVars() {
        return envVars;
    }

    public void setEnvVars(String envVars) {
        this.envVars = envVars;
    }

    public String getWinComponents() {
        return wincomponents;
    }

    public void setWinComponents(String wincomponents) {
        this.wincomponents = wincomponents;
    }

    public String getLC_ALL() {
        return lc_all;
    }

    public void setLC_ALL(String lc_all) {
        this.lc_all = lc_all;
    }

    public int getInputType() {
        return inputType;
    }

    /** The CPUs the container may run on, e.g. "0,1,2"; with none set and allowFallback, every CPU. */
    public String getCPUList(boolean allowFallback) {
        // A stored list is returned as is, and an empty one is returned unchanged when fallback is
        // not allowed, so callers can tell an unset list apart.
        if (!cpuList.isEmpty() || !allowFallback) return cpuList;
        StringBuilder all = new StringBuilder();
        // Builds 0 to n-1 with commas between, e.g. 4 processors give "0,1,2,3"; the count is read
        // again on each call.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) all.append(i > 0 ? "," : "").append(i);
        return all.toString();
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

    // The renderer, display and input settings the container editor writes, kept in extraData
    // under the names shortcut presets use.
    public int getRendererFilterMode() { return Integer.parseInt(getExtra("rendererFilterMode", "0")); }
    /**
     * Stored as decimal text, e.g. 2 becomes "2", so the getter above can parse it back; a
     * non-numeric value under this name makes that parseInt throw NumberFormatException.
     */
    public void setRendererFilterMode(int mode) { putExtra("rendererFilterMode", String.valueOf(mode)); }
    public String getSurfaceFormat() { return getExtra("surfaceFormat", "rgba8"); }
    public void setSurfaceFormat(String format) { putExtra("surfaceFormat", format); }
    /**
     * Flags are kept as "1" or "0", and any other stored text reads as false.
     */
    public boolean isTrueDisplayX() { return getExtra("trueDisplayX", "0").equals("1"); }
    public void setTrueDisplayX(boolean on) { putExtra("trueDisplayX", on ? "1" : "0"); }
    public boolean isDisplayXPerformanceMode() { return getExtra("displayXPerformanceMode", "0").equals("1"); }
    public void setDisplayXPerformanceMode(boolean on) { putExtra("displayXPerformanceMode", on ? "1" : "0"); }
    public boolean isDisplayXPresentAtRefreshRate() { return getExtra("displayXPresentAtRefreshRate", "0").equals("1"); }
    public void setDisplayXPresentAtRefreshRate(boolean on) { putExtra("displayXPresentAtRefreshRate", on ? "1" : "0"); }
    public String getDisplayXPresentMode() { return getExtra("displayXPresentMode", "auto"); }
    public void setDisplayXPresentMode(String mode) { putExtra("displayXPresentMode", mode); }
    public String getDisplayXDynamicRange() { return getExtra("displayXDynamicRange", "sdr"); }
    public void setDisplayXDynamicRange(String range) { putExtra("displayXDynamicRange", range); }
    public String getRendererPresentMode() { return getExtra("rendererPresentMode", "mailbox"); }
    public void setRendererPresentMode(String mode) { putExtra("rendererPresentMode", mode); }
    /**
     * Stored under the name rendererDriver, with "System" returned when unset.
     */
    public String getRendererDriverId() { return getExtra("rendererDriver", "System"); }
    public void setRendererDriverId(String id) { putExtra("rendererDriver", id); }
    public boolean isRendererSwapRB() { return getExtra("rendererSwapRB", "0").equals("1"); }
    public void setRendererSwapRB(boolean on) { putExtra("rendererSwapRB", on ? "1" : "0"); }
    public String getAudioDriver() { return getExtra("audioDriver", "alsa"); }
    public void setAudioDriver(String driver) { putExtra("audioDriver", driver); }
    /**
     * Plain fields rather than extras; loadData and saveData carry them under inputType and
     * cpuList.
     */
    public void setInputType(int inputType) { this.inputType = inputType; }
    public void setCPUList(String cpuList) { this.cpuList = cpuList; }

    public String getExtra(String name) {
        return getExtra(name, "");
    }

    public String getExtra(String name, String fallback) {
        // optString returns the fallback when the name is absent and the value as text otherwise,
        // so numbers or booleans put here read back in their string form.
        return extraData.optString(name, fallback);
    }

    public void putExtra(String name, Object value) {
        try {
            // Null removes the name so getExtra falls back to its default again; org.json failures
            // surface as IllegalArgumentException.
            if (value != null) extraData.put(name, value);
            else extraData.remove(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads container.json; false when it is missing or not valid JSON. */
    public boolean loadData() {
        String text = FileUtils.readString(getConfigFile());
        // No field changes when the file can't be read.
        if (text == null) return false;
        try {
            // Only this constructor throws in the block, so invalid JSON returns false before any
            // field is touched.
            JSONObject data = new JSONObject(text);
            // Each opt call passes the current value as its fallback, so keys missing from the
            // file keep their defaults or earlier values.
            name = data.optString("name", name);
            screenSize = data.optString("screenSize", screenSize);
            wineVersion = data.optString("wineVersion", wineVersion);
            emulator = data.optString("emulator", emulator);
            graphicsDriver = data.optString("graphicsDriver", graphicsDriver);
            graphicsDriverConfig = data.optString("graphicsDriverConfig", graphicsDriverConfig);
            dxwrapper = data.optString("dxwrapper", dxwrapper);
            dxwrapperConfig = data.optString("dxwrapperConfig", dxwrapperConfig);
            box64Version = data.optString("box64Version", box64Version);
            box64Preset = data.optString("box64Preset", box64Preset);
            fexcoreVersion = data.optString("fexcoreVersion", fexcoreVersion);
            fexcorePreset = data.optString("fexcorePreset", fexcorePreset);
            envVars = data.optString("envVars", envVars);
            wincomponents = data.optString("wincomponents", wincomponents);
            lc_all = data.optString("lc_all", lc_all);
            // optInt also keeps the current inputType when the stored value is not a number.
            inputType = data.optInt("inputType", inputType);
            cpuList = data.optString("cpuList", cpuList);
            useDisplayX = data.optBoolean("useDisplayX", useDisplayX);
            rendererNative = data.optBoolean("rendererNative", rendererNative);
            JSONObject extras = data.optJSONObject("extraData");
            // A missing or non-object extraData keeps the current object.
            if (extras != null) extraData = extras;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void saveData() {
        try {
            // Every field goes into the file on each save, so container.json always holds the full
            // state.
            JSONObject data = new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("screenSize", screenSize)
                    .put("wineVersion", wineVersion)
                    .put("emulator", emulator)
                    .put("graphicsDriver", graphicsDriver)
                    .put("graphicsDriverConfig", graphicsDriverConfig)
                    .put("dxwrapper", dxwrapper)
                    .put("dxwrapperConfig", dxwrapperConfig)
                    .put("box64Version", box64Version)
                    .put("box64Preset", box64Preset)
                    .put("fexcoreVersion", fexcoreVersion)
                    .put("fexcorePreset", fexcorePreset)
                    .put("envVars", envVars)
                    .put("wincomponents", wincomponents)
                    .put("lc_all", lc_all)
                    .put("inputType", inputType)
                    .put("cpuList", cpuList)
                    .put("useDisplayX", useDisplayX)
                    .put("rendererNative", rendererNative)
                    .put("extraData", extraData);
            // The folder is created first; a container from ContainerManager.createContainer has
            // none until its first save.
            rootDir.mkdirs();
            FileUtils.writeString(getConfigFile(), data.toString());
        } catch (JSONException e) {
            // Wrapped unchecked so callers need no JSONException handling.
            throw new IllegalStateException(e);
        }
    }
}
