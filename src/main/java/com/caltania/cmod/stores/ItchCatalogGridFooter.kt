/*
 * Grid footer chosen from the current catalog snapshot: nothing while loading, a load-more button
 * when more pages exist, or an empty notice.
 */
package com.caltania.cmod.stores

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable private fun LazyGridItemScope.ItchCatalogGridFooter(
    context: Context,
    state: State<ItchCatalogSnapshot>,
) {
    // Order matters: loading is checked first, so no button or notice shows mid-fetch; if no
    // branch matches, the footer stays empty.
    when {
        state.value.loading -> Unit
        state.value.more && state.value.games.isNotEmpty() ->
            OutlinedButton(onClick = { ItchCatalog.open(context, more = true) }, Modifier.fillMaxWidth()) {
                Text(
                    uiStr(R.string.store_load_more_games),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        // The notice needs a blank error, so an error with no games leaves the footer empty.
        state.value.games.isEmpty() && state.value.error.isBlank() ->
            Text(uiStr(R.string.store_catalog_empty))
    }
}
