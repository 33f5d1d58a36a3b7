/*
 * Keeps an activity in sticky immersive fullscreen by reapplying window flags and decor system UI
 * visibility on creation, on resume, and each time the window regains focus. Besides the direct
 * call, a second pass is posted to the decor view's queue so it runs after work already queued
 * there, and onDestroy cancels any pass still pending.
 */
package com.caltania.cmod.steam

import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.caltania.cmod.ui.applyAppFullscreen

open class ImmersiveSteamActivity : AppCompatActivity() {

    private val restoreBars = Runnable { applySteamFullscreen() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        applySteamFullscreen()
    }

    private fun applySteamFullscreen() {
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            )
        }
        applyAppFullscreen(this)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onResume() {
        super.onResume()
        applySteamFullscreen()
        // The posted pass runs after messages already queued on the decor view, so bar changes
        // made in between are overwritten.
        window.decorView.post(restoreBars)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applySteamFullscreen()
            window.decorView.apply {
                // Removing before posting keeps at most one restore pending when focus flips back
                // and forth quickly.
                removeCallbacks(restoreBars)
                post(restoreBars)
            }
        }
    }

    override fun onDestroy() {
        // Drops a restore still queued so it cannot touch the window once the activity is
        // destroyed.
        window.decorView.removeCallbacks(restoreBars)
        super.onDestroy()
    }
}
