package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.container.Shortcut
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The containers, the game's current shortcut and the executables its app info lists in the install folder. */
internal fun loadSteamPlayData(context: Context, id: Int): Triple<List<Container>, Shortcut?, List<String>> =
    Triple(
        ContainerManager(context).containers,
        SteamGames.shortcut(context, id),
        SteamCatalog.executables(SteamGames.info(context, id), SteamGames.directory(context, id)),
    )

/**
 * Points the game's shortcut in the chosen container at the chosen executable (through Wine's Z:
 * drive, the device's root) and marks it configured; the container is remembered as the game's.
 */
internal suspend fun saveSteamPlayShortcut(
    context: Context,
    id: Int,
    selected: MutableState<Container?>,
    exePath: MutableState<String>,
    busy: MutableState<Boolean>,
    done: (Shortcut) -> Unit,
    error: MutableState<String>,
) {
    val container = selected.value
    val exe = exePath.value
    val result = withContext(Dispatchers.IO) {
        runCatching {
            checkNotNull(container)
            val draft = SteamGames.shortcut(context, id)?.takeIf { it.container.id == container.id }
                ?: SteamGames.draft(context, id, container)
            val windowsPath = "Z:" + File(SteamGames.directory(context, id), exe).path.replace('/', '\\')
            val exec = "Exec=wine " + SteamCatalog.desktopExecPath(windowsPath)
            draft.file.writeText(draft.file.readText().replace(Regex("(?m)^Exec=.*$"), Regex.escapeReplacement(exec)))
            Shortcut(container, draft.file).apply {
                putExtra("steamExecutable", exe)
                putExtra("steamConfigured", "1")
                putExtra("steamLaunchMode", SteamSettings.mode(context, id))
                saveData()
            }.also {
                context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).edit().putInt("steam-container-$id", container.id).apply()
            }
        }
    }
    busy.value = false
    result.onSuccess {
        SteamGames.changed()
        done(it)
    }.onFailure { error.value = it.message.orEmpty() }
}
