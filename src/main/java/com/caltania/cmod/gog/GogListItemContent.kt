/*
 * Renders one download-list row. It takes the JSON job at the given index and passes it, with the
 * current GogState, to GogDownloadPanel. An index outside the list throws.
 */
package com.caltania.cmod.gog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.json.JSONObject

/** Per-item composable for the download list. */
internal class GogListItemContent(
    private val items: kotlin.collections.List<JSONObject>,
    private val stateDelegate: State<GogState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val job = items[index]
        GogDownloadPanel(stateDelegate.value, job)
    }
}
