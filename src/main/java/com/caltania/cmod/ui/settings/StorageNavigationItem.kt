/*
 * Renders a navigation row that opens StorageActivity through an activity-result launcher supplied
 * by the caller, so the composable that owns the launcher receives the result when that activity
 * finishes.
 */
package com.caltania.cmod.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.storage.StorageActivity
import com.caltania.cmod.ui.uiStr

@Composable
internal fun LazyItemScope.StorageNavigationItem(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    // A new Intent is built from the passed context on each click, not during composition.
    NavigationRow(
        icon = Icons.Outlined.Storage,
        title = uiStr(R.string.storage_title),
        onClick = { launcher.launch(Intent(context, StorageActivity::class.java)) },
    )
}
