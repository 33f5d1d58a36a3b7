package com.caltania.cmod.stores

import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.painter.Painter
import java.io.File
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
