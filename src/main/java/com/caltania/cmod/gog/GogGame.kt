/*
 * Holds a GOG game's ID, title and cover image URL, and converts it to and from JSON. parse checks
 * the ID and passes the image through imageUrl. json writes the same three keys, so its output can
 * be parsed again.
 */
package com.caltania.cmod.gog

import android.net.Uri
import java.net.URL
import org.json.JSONObject

data class GogGame(
    val id: String,
    val title: String,
    val image: String,
) {
    fun json() = JSONObject().put("id", id).put("title", title).put("image", image)

    companion object {
        fun parse(json: JSONObject) =
            GogGame(
                json.opt("id")?.toString().orEmpty().takeIf { it.toLongOrNull()?.let { id -> id > 0 } == true }
                    ?: throw IllegalArgumentException("Invalid GOG game ID"),
                json.getString("title"),
                imageUrl(json.optString("image")),
            )

        fun imageUrl(value: String): String {
            val normalized =
                if (value.startsWith("//")) {
                    "https:$value"
                } else {
                    value
                }.takeIf { it.startsWith("https://") } ?: return ""
            val formatted =
                normalized
                    .replace("{formatter}", "product_card_v2_mobile_slider_639")
                    .replace("images.gog.com/", "images.gog-statics.com/")
            // A malformed URL throws here, and the exception propagates out of parse.
            val url = URL(formatted)
            // URLs on other hosts are returned formatted but without an extension added.
            if (url.host != "gog-statics.com" && !url.host.endsWith(".gog-statics.com")) return formatted
            return if (url.path.substringAfterLast('/').contains('.')) {
                formatted
            } else {
                Uri
                    .parse(formatted)
                    .buildUpon()
                    .path(url.path + ".jpg")
                    .build()
                    .toString()
            }
        }
    }
}
