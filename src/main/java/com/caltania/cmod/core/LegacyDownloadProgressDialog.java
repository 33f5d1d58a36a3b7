/*
 * Wraps one platform ProgressDialog per show call, with progress 0..100 and no back-button cancel.
 * show does nothing while a dialog is visible. setProgress and setMessage are ignored when there
 * is no dialog. close dismisses the dialog and drops it, so the next show builds a new one.
 */
package com.caltania.cmod.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.caltania.cmod.R;

/**
 * The download progress dialog for hosts that are not a ComponentActivity: the platform's
 * horizontal progress dialog, 0..100.
 */
public class LegacyDownloadProgressDialog {
    private final Activity activity;
    private ProgressDialog dialog;

    public LegacyDownloadProgressDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int titleResId, Runnable onCancel) {
        if (isShowing()) return;
        dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        // A title id of 0 or less falls back to the generic downloading title.
        dialog.setTitle(titleResId > 0 ? titleResId : R.string.downloading_file);
        dialog.setCancelable(false);
        // The cancel button appears only when a callback is given.
        if (onCancel != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.common_ui_cancel), (d, which) -> onCancel.run());
        }
        dialog.show();
    }

    public void setProgress(int progress) {
        if (dialog != null) dialog.setProgress(progress);
    }

    public void setMessage(int msgResId) {
        // A message id of 0 or less leaves the current message unchanged.
        if (dialog != null && msgResId > 0) dialog.setMessage(activity.getString(msgResId));
    }

    public void close() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
