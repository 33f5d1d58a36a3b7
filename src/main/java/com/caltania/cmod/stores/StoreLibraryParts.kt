package com.caltania.cmod.stores

import android.content.Context
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.Painter
import com.caltania.cmod.container.Container
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** One row of the store screen's Downloads tab: the transfer panel for a saved transfer. */
@Composable
internal fun StoreTransferRow(store: LudashiStore, transfer: JSONObject) {
    val state = StoreSessions.state(store).collectAsState()
    StoreTransferPanel(store, state.value, transfer = transfer)
}

/** A library card: the cover cached by requestArt, else the game's image; a tap opens the game. */
@Composable
internal fun StoreGameCard(activity: StoreActivity, store: LudashiStore, game: StoreGame) {
    val state = StoreSessions.state(store).collectAsState()
    val art = File(activity.cacheDir, "${store.id}-art/${game.key}.jpg").takeIf { it.isFile }
    Card(onClick = { StoreActivity.openGame(activity, store, game) }) { StoreGameCardContent(art, game, store, activity, state) }
}

/** A menu row with a painter as its leading icon. */
@Composable
internal fun UiDropdownItem(text: @Composable () -> Unit, leadingIcon: Painter, onClick: () -> Unit) {
    DropdownMenuItem(text = text, onClick = onClick, leadingIcon = { Icon(leadingIcon, null) })
}

/**
 * The platform a container runs games for. Every container here is a Wine prefix, so its
 * definition targets Windows.
 */
internal enum class TargetPlatform { WINDOWS }

internal class ContainerDefinition(val targetPlatform: TargetPlatform)

internal val Container.containerDefinition get() = ContainerDefinition(TargetPlatform.WINDOWS)

/** The JSON objects of an array; none for a missing one. */
internal fun JSONArray?.array(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/**
 * A store game's installers for the install options: its Windows uploads, each its itch row
 * with the {id, name, size} that StoreDownloadService reads as the upload.
 */
internal object StoreWebClient {
    fun installers(context: Context, store: LudashiStore, gameId: String): Result<List<JSONObject>> = runCatching {
        uploads(context, ItchApi.resolve(context, find(context, store, gameId)))
    }

    fun find(context: Context, store: LudashiStore, gameId: String): StoreGame =
        StoreSessions.state(store).value.games.firstOrNull { it.id == gameId }
            ?: ItchCatalog.selected(context, gameId) ?: error("Game not found in the library")

    fun uploads(context: Context, game: StoreGame): List<JSONObject> = ItchApi.uploads(context, game).map {
        JSONObject(it.metadata.toString()).put("id", it.id).put("name", it.name).put("size", it.size)
    }
}

/** A store game looked up by its product: the game as the store resolves it and its installers. */
internal object LudashiServerClient {
    fun inspect(context: Context, store: LudashiStore, gameId: String, product: String): Result<JSONObject> = runCatching {
        val game = ItchApi.resolve(context, StoreWebClient.find(context, store, gameId))
        JSONObject().put("game", game.json()).put("installers", JSONArray(StoreWebClient.uploads(context, game)))
    }
}

/** Starts the download service for the chosen installer through installSelectedGame. */
internal object StoreInstaller {
    suspend fun start(context: Context, storeId: String, game: StoreGame, installer: JSONObject, container: Int): Result<Unit> {
        val error = mutableStateOf("")
        installSelectedGame(game, mutableStateOf(null), context, storeId, mutableIntStateOf(container), mutableStateOf(listOf(installer)), mutableIntStateOf(0), error)
        return if (error.value.isBlank()) Result.success(Unit) else Result.failure(IllegalStateException(error.value))
    }
}
