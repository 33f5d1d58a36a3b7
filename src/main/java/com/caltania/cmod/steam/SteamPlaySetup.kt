/*
 * Builds the form for setting up a Steam play shortcut for one id. On first composition and
 * whenever id changes, loadSteamPlayData runs on the IO dispatcher and fills the container list,
 * the executable list and any values already saved for that id. The user picks a container and an
 * executable from two dropdown menus. Confirming sets busy and passes the state holders to
 * saveSteamPlayShortcut, which receives done and error. While busy is true, every control is
 * disabled.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The play flag only changes the confirm label; id keys both the load and the save.
 */
@Composable
fun SteamPlaySetup(
    id: Int,
    play: Boolean,
    done: (Shortcut) -> Unit,
    dismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All state lives in remember, so it survives recomposition but resets if the composable
    // leaves the composition.
    val containers = remember { mutableStateOf<List<Container>>(emptyList()) }
    val selected = remember { mutableStateOf<Container?>(null) }
    val executables = remember { mutableStateOf<List<String>>(emptyList()) }
    // An empty string means no executable is chosen, and the confirm button stays disabled until
    // it is non-blank.
    val exePath = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Only this composable sets busy to true; the holder is passed to saveSteamPlayShortcut along
    // with the rest.
    val busy = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val containerMenu = remember { mutableStateOf(false) }

    // Keyed on id, so a new id cancels any running load and starts a fresh one.
    LaunchedEffect(id) {
        withContext(Dispatchers.IO) {
            // runCatching turns a thrown exception into a failure. On failure the message goes to
            // error, or an empty string if there is none, which then shows nothing.
            runCatching { loadSteamPlayData(context, id) }
        }.onSuccess { (containerList, shortcut, executableList) ->
            containers.value = containerList
            // Prefer the container the existing shortcut already uses
            selected.value = containerList.firstOrNull { it.id == shortcut?.container?.id } ?: containerList.firstOrNull()
            executables.value = executableList
            // If there is no shortcut or it has no steamExecutable extra, the path stays empty.
            exePath.value = shortcut?.getExtra("steamExecutable") ?: ""
        }.onFailure { error.value = it.message ?: "" }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(uiStr(R.string.steam_play_setup), style = MaterialTheme.typography.titleLarge)
        Box {
            OutlinedButton(onClick = { containerMenu.value = true }, enabled = !busy.value) {
                // With no containers loaded, selected is null and the button shows the
                // create-container prompt.
                Text(selected.value?.name ?: uiStr(R.string.steam_ui_create_container))
            }
            DropdownMenu(expanded = containerMenu.value, onDismissRequest = { containerMenu.value = false }) {
                containers.value.forEach { container ->
                    DropdownMenuItem(text = { Text(container.name) }, onClick = {
                        selected.value = container
                        containerMenu.value = false
                    })
                }
            }
        }
        Box {
            OutlinedButton(onClick = { menu.value = true }, enabled = !busy.value) {
                // maxLines 2 keeps long Windows-style paths from stretching the button.
                Text(exePath.value.ifBlank { uiStr(R.string.steam_ui_choose_exe) }, maxLines = 2)
            }
            // The height is capped at 260dp, so a long executable list scrolls instead of filling
            // the screen.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }, modifier = Modifier.heightIn(max = 260.dp)) {
                executables.value.forEach { exe ->
                    DropdownMenuItem(text = { Text(exe) }, onClick = {
                        exePath.value = exe
                        menu.value = false
                    })
                }
            }
        }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(onClick = dismiss, enabled = !busy.value) {
                Text(stringResource(R.string.common_ui_cancel))
            }
            TextButton(onClick = {
                busy.value = true
                scope.launch {
                    saveSteamPlayShortcut(context, id, selected, exePath, busy, done, error)
                }
            }, enabled = selected.value != null && exePath.value.isNotBlank() && !busy.value) {
                // busy wins over play, so the preparing label shows during a save even in play
                // mode.
                Text(when {
                    busy.value -> uiStr(R.string.steam_ui_preparing)
                    play -> uiStr(R.string.ui_play)
                    else -> uiStr(R.string.steam_ui_save_launch)
                })
            }
        }
    }
}
