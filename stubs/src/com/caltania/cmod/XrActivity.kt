package com.caltania.cmod

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager

/**
 * Stand-in for the XR display (an XR headset is a device that can't be had here): it runs the
 * container on the flat display. Whether to use it is the app's "use_xr" setting.
 */
class XrActivity : XServerDisplayActivity() {
    companion object {
        @JvmStatic
        fun isEnabled(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_xr", false)

        @JvmStatic
        fun openIntent(activity: Activity, containerId: Int, shortcutPath: String?) {
            val intent = Intent(activity, XrActivity::class.java).putExtra("container_id", containerId)
            if (shortcutPath != null) intent.putExtra("shortcut_path", shortcutPath)
            activity.startActivity(intent)
        }
    }
}
