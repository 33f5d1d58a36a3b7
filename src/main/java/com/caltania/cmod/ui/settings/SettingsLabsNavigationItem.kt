/*
 * Renders a settings-list row with a memory icon and the labs label; tapping it starts the labs
 * activity from the context given to the constructor.
 */
package com.caltania.cmod.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsLabsNavigationItem(
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        NavigationRow(Icons.Outlined.Memory, uiStr(R.string.ui_labs), null) {
            // The intent names the activity class directly and carries no flags or extras.
            context.startActivity(Intent(context, CaltaniaLabsActivity::class.java))
        }
    }
}
