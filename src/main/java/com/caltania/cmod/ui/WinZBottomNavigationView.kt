/*
 * A BottomNavigationView that keeps its padding at zero and shows itself again in portrait when
 * the current fragment is one of the main tabs. Padding is cleared at construction, on every
 * insets pass and on attach. Attaching, the window becoming visible, gaining focus and a change to
 * portrait each post a call to restoreForCurrentOrientation. That call runs after the current
 * callback returns. The method only ever sets the bar visible and never hides it.
 */
package com.caltania.cmod.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View

import androidx.core.view.ViewCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.caltania.cmod.ContainersFragment
import com.caltania.cmod.FileManagerFragment
import com.caltania.cmod.InputControlsFragment
import com.caltania.cmod.MainActivity
import com.caltania.cmod.SettingsFragment
import com.caltania.cmod.ShortcutsFragment
import com.google.android.material.R

class WinZBottomNavigationView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.bottomNavigationStyle,
    ) : BottomNavigationView(context, attrs, defStyleAttr) {
        init {
            // Zeroes the padding on each insets pass and returns the insets unchanged rather than
            // consuming them.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                view.setPadding(0, 0, 0, 0)
                insets
            }
            setPadding(0, 0, 0, 0)
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            setPadding(0, 0, 0, 0)
            ViewCompat.requestApplyInsets(this)
            post { restoreForCurrentOrientation() }
        }

        override fun onWindowVisibilityChanged(visibility: Int) {
            super.onWindowVisibilityChanged(visibility)
            if (visibility == View.VISIBLE) {
                post { restoreForCurrentOrientation() }
            }
        }

        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            super.onWindowFocusChanged(hasWindowFocus)
            if (hasWindowFocus) {
                post { restoreForCurrentOrientation() }
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            // Checks newConfig's orientation here, and restore re-checks the view's current
            // configuration, so a turn back to landscape before the post runs does nothing.
            post {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    restoreForCurrentOrientation()
                }
            }
        }

        // In portrait, makes the bar visible again while one of the main tab fragments is shown
        private fun restoreForCurrentOrientation() {
            if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) return
            val activity = context.findMainActivity() ?: return
            val currentFragment =
                activity.supportFragmentManager.findFragmentById(com.caltania.cmod.R.id.FLFragmentContainer)
            val shouldBeVisible =
                currentFragment is ShortcutsFragment ||
                    currentFragment is ContainersFragment ||
                    currentFragment is InputControlsFragment ||
                    currentFragment is SettingsFragment ||
                    currentFragment is FileManagerFragment
            // Only ever raises visibility: a hidden bar over some other fragment, or in landscape,
            // stays hidden.
            if (shouldBeVisible && visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
    }
