/*
 * Shows download progress in one of two ways, chosen once in the constructor. Activities that are
 * not a ComponentActivity get LegacyDownloadProgressDialog, and every method hands its work to it.
 * Other activities get a themed overlay view from ThemedDownloadProgressHost, held in overlay,
 * where null means nothing is displayed.
 */
package com.caltania.cmod.core;

import android.app.Activity;
import android.view.View;

import androidx.activity.ComponentActivity;

import com.caltania.cmod.R;
import com.caltania.cmod.math.Mathf;
import com.caltania.cmod.ui.ThemedDownloadProgressHost;

public class DownloadProgressDialog {
    private final LegacyDownloadProgressDialog legacy;
    private final Activity activity;
    private View overlay;

    public DownloadProgressDialog(Activity activity) {
        this.activity = activity;
        legacy = activity instanceof ComponentActivity ? null : new LegacyDownloadProgressDialog(activity);
    }

    public void show() {
        show(0, null);
    }

    public void show(int titleResId) {
        show(titleResId, null);
    }
    public void show(Runnable onCancel) {
        show(0, onCancel);
    }

    /**
     * If the overlay is already showing, the call is ignored, so the earlier title and cancel
     * callback stay. A titleResId of 0 or less falls back to the default downloading text.
     */
    public void show(int titleResId, Runnable onCancel) {
        if (legacy != null) {
            legacy.show(titleResId, onCancel);
            return;
        }
        if (isShowing()) {
            return;
        }
        // Clears any dismissed overlay left over before a new one is created.
        close();
        String title = activity.getString(titleResId > 0 ? titleResId : R.string.downloading_file);
        overlay = ThemedDownloadProgressHost.show(activity, title, onCancel);
    }

    public void setProgress(int progress) {
        if (legacy != null) {
            legacy.setProgress(progress);
            return;
        }
        if (overlay == null) {
            return;
        }
        // Values are clamped to 0..100, so 150 shows as 100. The call does nothing while no
        // overlay exists.
        ThemedDownloadProgressHost.setProgress(overlay, Mathf.clamp(progress, 0, 100));
    }

    public void close() {
        if (legacy != null) {
            legacy.close();
            return;
        }
        // Errors from dismissing are swallowed, and overlay is cleared either way.
        try {
            ThemedDownloadProgressHost.dismiss(overlay);
        } catch (Exception ignored) {
        }
        overlay = null;
    }

    public void setMessage(int msgResId) {
        if (legacy != null) {
            legacy.setMessage(msgResId);
            return;
        }
        // A msgResId of 0 or less leaves the message unchanged.
        if (msgResId > 0) {
            ThemedDownloadProgressHost.setMessage(overlay, activity.getString(msgResId));
        }
    }

    /**
     * Posts close to the UI thread, for callers on background threads.
     */
    public void closeOnUiThread() {
        activity.runOnUiThread(this::close);
    }

    public boolean isShowing() {
        if (legacy != null) {
            return legacy.isShowing();
        }
        return ThemedDownloadProgressHost.isShowing(overlay);
    }
}
