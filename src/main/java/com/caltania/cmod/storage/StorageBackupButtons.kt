/*
 * Renders a full-width row of two equal-width buttons, spaced 12 dp apart, for use as a lazy list
 * item. The export button only sets the shared chooseBackup flag, and the import button launches
 * the restore picker. Both buttons read the shared scanning and working states, so they are
 * disabled while either flag is true and re-enable when both turn false. Acting on the picked Uri
 * and on chooseBackup is left to whoever holds the launcher and those states.
 */
package com.caltania.cmod.storage

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own, only references to state owned by its creator, so writes here are
 * visible to every other reader of those states.
 */
class StorageBackupButtons(
    private val restore: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val scanning: MutableState<Boolean>,
    private val working: MutableState<Boolean>,
    private val chooseBackup: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Setting chooseBackup to true when it is already true does not change the state.
            FilledTonalButton(
                onClick = { chooseBackup.value = true },
                modifier = Modifier.weight(1f),
                enabled = !scanning.value && !working.value,
                content = StorageActivityComposables.exportLabel,
            )
            // The tar type and the generic binary type are both offered, so archives that report
            // either MIME type can be picked.
            OutlinedButton(
                onClick = {
                    // Let the user pick a backup archive to restore
                    restore.launch(
                        arrayOf(
                            "application/x-tar",
                            "application/octet-stream",
                        ),
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = !scanning.value && !working.value,
                content = StorageActivityComposables.importBackupLabel,
            )
        }
    }
}
