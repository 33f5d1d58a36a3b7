/*
 * Fills a button row with an icon and a label that both follow one flag: a check mark with the
 * store_remove_library string when added is true, otherwise a plus with store_add_library.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun RowScope.AddRemoveLibraryContent(added: Boolean) {
    // contentDescription is null, so accessibility services read only the label next to the icon.
    Icon(
        imageVector = if (added) Icons.Outlined.Check else Icons.Outlined.Add,
        contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    Text(uiStr(if (added) R.string.store_remove_library else R.string.store_add_library))
}
