/*
 * Horizontal catalog section: a header row with the section title and a see-all button, then a
 * lazy row of fixed-width game cards. The see-all button maps the section id to a browse query and
 * passes it to show. Tapping a card passes that game, with the shared opening and error states, to
 * scope.open.
 */
package com.caltania.cmod.stores

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.CoroutineScope

@Composable private fun LazyItemScope.ItchCatalogSectionRow(
    games: List<StoreGame>,
    scope: CoroutineScope,
    context: Context,
    label: Int,
    id: String,
    opening: MutableState<Boolean>,
    openError: MutableState<String?>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = uiStr(label),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        TextButton(onClick = {
            show(
                context,
                when (id) {
                    "newest" -> ItchBrowseQuery(sort = "newest", reset = true)
                    "free" -> ItchBrowseQuery(price = "price-free", reset = true)
                    "sale" -> ItchBrowseQuery(price = "on-sale", reset = true)
                    else -> ItchBrowseQuery(reset = true)
                },
            )
        }) { Text(uiStr(R.string.store_see_all), fontWeight = FontWeight.SemiBold) }
    }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Cards are keyed by game id, so the ids must be unique within one section.
        items(games.size, key = { games[it].id }) { i ->
            val game = games[i]
            // Fixed 185 dp width gives every card in the row the same width.
            ItchCatalogCard(game, Modifier.width(185.dp)) {
                scope.open(opening, openError, context, game)
            }
        }
    }
}
