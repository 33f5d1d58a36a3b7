/*
 * Hosts the Compose LabsScreen in a FrameLayout container, wraps it in WinZTheme, and finishes the
 * activity when the screen's back callback fires. applyAppFullscreen runs both at creation and on
 * every resume.
 */
package com.caltania.cmod.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.ui.applyAppFullscreen
import com.caltania.cmod.ui.theme.WinZTheme

class CaltaniaLabsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAppFullscreen(this)

        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)

        val composeView = ComposeView(this).apply {
            // The composition is disposed when the view is detached from the window, not when the
            // activity's lifecycle ends.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                WinZTheme {
                    // Back from the screen closes this activity instead of navigating inside the
                    // composition.
                    LabsScreen(onBack = { finish() })
                }
            }
        }
        container.addView(composeView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    override fun onResume() {
        super.onResume()
        // Repeated here so the fullscreen setup is applied again each time the activity returns to
        // the foreground, not only on first creation.
        applyAppFullscreen(this)
    }
}
