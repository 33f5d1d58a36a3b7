/*
 * Installs the ALSA audio files into the image root from the bundled alsa.tzst archive. A version
 * marker and five required files decide whether extraction can be skipped. After extraction the
 * same files are checked again, the marker is written, and two aserver files are removed.
 */
package com.caltania.cmod.xenvironment.components;

import android.content.Context;

import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.core.TarCompressorUtils;
import com.caltania.cmod.xenvironment.EnvironmentComponent;
import com.caltania.cmod.xenvironment.ImageFs;

import java.io.File;

public class ALSAComponent extends EnvironmentComponent {
    private final Context context;
    private final ImageFs imageFs;
    /**
     * Written to the marker file after a verified install; a marker holding any other text forces
     * a fresh extraction.
     */
    private static final String VERSION = "c89affae";

    public ALSAComponent(Context context, ImageFs imageFs) {
        this.context = context;
        this.imageFs = imageFs;
    }

    static void install(Context context, File rootDir) {
        File modulePcmAndroidAlsaSo = new File(rootDir, "usr/lib/alsa-lib/libasound_module_pcm_android_alsa.so");
        File androidAlsaConf = new File(rootDir, "usr/etc/alsa/conf.d/android_alsa.conf");
        File alsaConf = new File(rootDir, "usr/share/alsa/alsa.conf");
        File libopenslesSo = new File(rootDir, "usr/lib/libOpenSLES.so");
        File willForceusePlatformLibs = new File(rootDir, "usr/lib/libtermux-platform-ns.so");
        File versionFile = new File(rootDir, "usr/lib/alsa-lib/.alsa-oboe-version");
        // File.length() gives 0 for a missing file, so this fast path is taken only when the
        // marker matches and all five files exist and are non-empty.
        if (versionFile.isFile()
                && VERSION.equals(FileUtils.readString(versionFile))
                && modulePcmAndroidAlsaSo.length() > 0
                && androidAlsaConf.length() > 0
                && alsaConf.length() > 0
                && libopenslesSo.length() > 0
                && willForceusePlatformLibs.length() > 0) {
            return;
        }

        boolean installed = TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context, "alsa.tzst", rootDir, (entry, decompressSize) -> {
            String name = entry.getName();
            // Every entry passes through unchanged except the one named displayx_layer.so, which
            // the callback maps to null.
            if (name.equals("displayx_layer.so")) return null;
            return entry;
        });

        // A failed extraction, or any required file still missing or empty, aborts the start with
        // an exception.
        if (!installed
                || modulePcmAndroidAlsaSo.length() == 0
                || androidAlsaConf.length() == 0
                || alsaConf.length() == 0
                || libopenslesSo.length() == 0
                || willForceusePlatformLibs.length() == 0) {
            throw new IllegalStateException("Unable to install Alsa-Oboe");
        }
        // The marker is written only after verification, so an incomplete install leaves no match
        // and the next start extracts again.
        if (!FileUtils.writeString(versionFile, VERSION)) {
            throw new IllegalStateException("Unable to record Alsa-Oboe installation");
        }

        File androidAserverSo = new File(rootDir, "usr/lib/alsa-lib/libasound_module_pcm_android_aserver.so");
        File androidAserverConf = new File(rootDir, "usr/etc/alsa/conf.d/android_aserver.conf");
        // These deletions run only on the extraction path, not when the fast path returns early.
        FileUtils.delete(androidAserverSo);
        FileUtils.delete(androidAserverConf);
    }

    @Override
    public void start() {
        install(context, imageFs.getRootDir());
    }
    @Override
    public void stop() {
    }
}
