/*
 * Captures one state of a catalog listing for a query: sectioned and flat games, load progress,
 * error text, and paging position.
 */
package com.caltania.cmod.stores

data class ItchCatalogSnapshot(
    val query: ItchBrowseQuery = ItchBrowseQuery(),
    val sections: Map<String, List<StoreGame>> = emptyMap(),
    val games: List<StoreGame> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String = "",
    val page: Int = 0,
    val more: Boolean = true,
)
