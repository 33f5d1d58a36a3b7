/*
 * Renders a single navigation row with a refresh icon that reads no model state; a click goes
 * straight to the callbacks' onReinstallImageFs handler, so all reinstall work happens there.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

@Composable
internal fun LazyItemScope.ReinstallImageFsItem(
    callbacks: SettingsCallbacks,
) {
    NavigationRow(
        icon = Icons.Outlined.Refresh,
        title = stringResource(R.string.reinstall_imagefs),
        onClick = callbacks::onReinstallImageFs,
    )
}
