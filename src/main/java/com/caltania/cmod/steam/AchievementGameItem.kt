/*
 * Renders one achievement entry: it reads the game id at the index, looks up that game's cached
 * achievements (empty when absent), and shows them in a card that opens the game.
 */
package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caltania.cmod.ui.library.LibraryItem

@Composable
internal fun LazyItemScope.AchievementGameItem(
    index: Int,
    items: List<Any>,
    achievementCache: Map<Int, List<AchievementItem>>,
    context: Context,
    openGame: (Int) -> Unit,
    apps: List<LibraryItem>,
) {
    // Each entry must be a Number; any other type throws a cast exception here.
    val id = (items[index] as Number).toInt()
    val achs = achievementCache[id] ?: emptyList()
    OutlinedCard(
        remember(context, id, openGame) { OpenGameCardAction(context, id, openGame) },
    ) { GameCardDetails(apps, id, achs) }
}
