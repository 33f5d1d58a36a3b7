/*
 * Renders a navigation row that starts StoresActivity with a plain startActivity call, unlike the
 * storage row, so no result comes back to the settings screen.
 */
package com.caltania.cmod.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.steam.StoresActivity
import com.caltania.cmod.ui.uiStr

@Composable
internal fun LazyItemScope.StoresNavigationItem(
    context: Context,
) {
    // The Intent is created inside the click lambda, so nothing is built until the row is tapped.
    NavigationRow(
        icon = Icons.Outlined.Storefront,
        title = uiStr(R.string.steam_ui_stores),
        onClick = { context.startActivity(Intent(context, StoresActivity::class.java)) },
    )
}
