package com.caltania.cmod.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.ThemedDialogScrollBody
import com.caltania.cmod.ui.theme.ThemedDialogSurface
import com.caltania.cmod.ui.theme.ThemedDialogTitle

/** One environment variable of a preset. */
data class PresetEditorVariable(val name: String, val value: String)

fun interface PresetEditorSaveListener {
    fun onSave(name: String, values: Map<String, String>)
}

/** Edits a preset's name and variable values; a read-only preset can only be looked at. */
@Composable
fun PresetEditorScreen(
    title: String,
    initialName: String,
    readOnly: Boolean,
    variables: List<PresetEditorVariable>,
    onClose: () -> Unit,
    onSave: (String, Map<String, String>) -> Unit,
) {
    val name = remember { mutableStateOf(initialName) }
    val values = remember { mutableStateMapOf(*variables.map { it.name to it.value }.toTypedArray()) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ThemedDialogSurface {
        ThemedDialogTitle(title)
        ThemedDialogScrollBody(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), readOnly = readOnly, label = { Text(stringResource(R.string.name)) }, singleLine = true)
            variables.forEach { variable ->
                OutlinedTextField(
                    values[variable.name].orEmpty(), { values[variable.name] = it }, Modifier.fillMaxWidth(),
                    readOnly = readOnly, label = { Text(variable.name) }, singleLine = true,
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TextButton(onClose) { Text(stringResource(R.string.common_ui_close)) }
            if (!readOnly) Button({ onSave(name.value.trim(), variables.associate { it.name to values[it.name].orEmpty() }) }, enabled = name.value.isNotBlank()) {
                Text(stringResource(R.string.save))
            }
        }
    } }
}
