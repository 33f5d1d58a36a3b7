/*
 * Draws a Cancel text button whose click only sets chooseBackup to false and touches nothing else.
 */
package com.caltania.cmod.storage

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChooseBackupTextButtonContent(
    private val chooseBackup: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
                        TextButton(onClick = { chooseBackup.value = false }) { Text("Cancel") }
    }
}
