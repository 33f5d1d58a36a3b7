package com.caltania.cmod.storage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * Contents of StorageBackupButtons' two buttons: the export opens the part chooser, the restore
 * opens the document picker.
 */
internal object StorageActivityComposables {
    val exportLabel: @Composable RowScope.() -> Unit = { Text(uiStr(R.string.storage_export)) }
    val importBackupLabel: @Composable RowScope.() -> Unit = { Text(uiStr(R.string.storage_import_backup)) }
}
