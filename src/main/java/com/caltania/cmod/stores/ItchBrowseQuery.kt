/*
 * Holds catalog browse filters; featured is true only when every field keeps its default value.
 */
package com.caltania.cmod.stores

data class ItchBrowseQuery(
    val search: String = "",
    val sort: String = "popular",
    val price: String = "any",
    val tag: String = "",
    val feedOnly: Boolean = false,
) {
    val featured: Boolean
        get() = !feedOnly && search.isBlank() && sort == "popular" && price == "any" && tag.isBlank()
}
