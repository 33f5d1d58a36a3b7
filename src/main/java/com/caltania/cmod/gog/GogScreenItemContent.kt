package com.caltania.cmod.gog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.io.File

// Grid cell for one GOG game: loads its details once and shows its cached cover art in a card.
@Composable
private fun LazyGridItemScope.GogScreenItemContent(
    items: List<GogGame>,
    activity: GogActivity,
    state: State<GogScreenState>,
    index: Int,
) {
    val game = items[index]
    // Keyed on the game id, so the fetch runs once per game rather than on every recomposition,
    // and restarts if the cell shows another game.
    LaunchedEffect(game.id) {
        GogService.fetchRemoteLibraryGameDetails(activity, game)
    }
    val revision = state.value.revision
    // Re-evaluated whenever the screen revision changes so newly downloaded art is picked up.
    val cover =
        remember(game.id, revision) {
            // Null until the art file exists, so the card has no cover before the download.
            File(activity.cacheDir, "gog-art/${game.id}.jpg")
                .takeIf { it.isFile }
        }
    // Keeps one click handler across recompositions until the activity or game changes.
    val onClick = remember(activity, game) { GogScreenCardClick(activity, game) }
    OutlinedCard(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        content = { GogScreenCardContent(cover = cover, game = game, activity = activity, state = state) },
    )
}
