/*
 * Fills a button row with an open-in-new icon, an 8 dp gap and a label chosen by canDownload.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun RowScope.OpenInNewContent(canDownload: Boolean) {
    Icon(
        imageVector = Icons.Outlined.OpenInNew,
        contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    // When canDownload is true the label is store_view_on_itch, otherwise store_get_game; the icon
    // does not change.
    Text(uiStr(if (canDownload) R.string.store_view_on_itch else R.string.store_get_game))
}
