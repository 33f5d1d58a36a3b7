/*
 * Draws a Backup button that is enabled only while backupParts is non-empty; its click clears
 * chooseBackup and then launches backup with a suggested .tar file name.
 */
package com.caltania.cmod.storage

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal class BackupButtonContent(
    private val backupParts: Set<BackupPart>,
    private val backup: ManagedActivityResultLauncher<String, Uri?>,
    private val chooseBackup: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
                        Button(
                            enabled = backupParts.isNotEmpty(),
                            onClick = { launchBackup(backup, chooseBackup) },
                        ) { Text("Backup") }
    }
}

private fun launchBackup(
    backup: ManagedActivityResultLauncher<String, Uri?>,
    chooseBackup: MutableState<Boolean>,
) {
    chooseBackup.value = false
    // LocalDate.now() prints as year-month-day in the device's default zone, so the suggested name
    // changes each day.
    backup.launch("Ludashi-backup-${LocalDate.now()}.tar")
}
