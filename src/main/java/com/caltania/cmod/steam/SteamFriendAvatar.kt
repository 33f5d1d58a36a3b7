/*
 * Shows a Steam friend's 40 dp avatar and works out the avatar hash off the main thread. A valid
 * hash on the friend is used and cached. Without one, a per-friend file in the cache directory is
 * read, or the public profile XML is fetched and parsed. An empty cache file records a failed
 * lookup. The final hash picks either a placeholder icon or a circle-cropped image loaded by
 * Glide.
 */
package com.caltania.cmod.steam

import android.util.Xml
import android.widget.ImageView
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.StringReader
import java.net.URL

@Composable
fun SteamFriendAvatar(friend: SteamSocial.Friend) {
    val context = LocalContext.current
    // Starts with friend.avatarHash so something shows at once, and restarts whenever the friend
    // id or hash changes.
    val hash by produceState<String>(initialValue = friend.avatarHash, friend.id, friend.avatarHash) {
        value = withContext(Dispatchers.IO) {
            // Non-empty content is a known hash that is reused with no expiry. Empty content is a
            // miss, retried only once the file is 300,000 ms (five minutes) old.
            val value = File(context.cacheDir, "steam-friend-avatars/${friend.id}.txt")
            // Accepts exactly 40 hex characters with at least one non-'0' character, so an
            // all-zero hash falls through to the cache or lookup.
            if (
                Regex("[a-fA-F0-9]{40}").matches(friend.avatarHash) &&
                friend.avatarHash.indices.any { friend.avatarHash[it] != '0' }
            ) {
                // A usable hash is already known: cache it and use it directly
                value.parentFile?.mkdirs(); value.writeText(friend.avatarHash)
                friend.avatarHash
            } else if (value.isFile && (value.length() > 0 || System.currentTimeMillis() - value.lastModified() < 300_000L)) {
                // Cached hash, or a recent failed lookup that should not be retried yet
                value.readText()
            } else runCatching {
                // Look up the avatar in the public profile XML
                val xml = URL("https://steamcommunity.com/profiles/${friend.id}/?xml=1").openConnection().run {
                    // Both timeouts are in milliseconds, so a stalled request fails within about
                    // five seconds each for connecting and reading.
                    connectTimeout = 5_000; readTimeout = 5_000
                    inputStream.use {
                        // Reads at most 262,144 bytes; any response past that size is cut off
                        // before parsing.
                        val b = ByteArray(256 * 1024)
                        var n = 0
                        while (n < b.size) {
                            val read = it.read(b, n, b.size - n)
                            if (read < 0) break
                            n += read
                        }
                        String(b, 0, n)
                    }
                }
                val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
                var result = ""
                // Scans events until the first avatarMedium start tag. If none appears, result
                // stays empty.
                while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "avatarMedium") {
                        // For a URL ending "/<40 hex>_medium.jpg" or "/<40 hex>.jpg", group 1 is
                        // the 40-character hash. A non-matching URL yields "".
                        result = Regex("/([a-fA-F0-9]{40})(?:_medium)?\\.jpg").find(parser.nextText())?.groupValues?.get(1).orEmpty()
                        break
                    }
                    parser.next()
                }
                // Even an empty result is written, so the five-minute gate applies. On an
                // exception, getOrElse also writes an empty file, ignoring write errors, and
                // returns "".
                value.parentFile?.mkdirs(); value.writeText(result)
                result
            }.getOrElse { value.parentFile?.mkdirs(); runCatching { value.writeText("") }; "" }
        }
    }
    // A blank hash, either the initial value or a failed lookup, shows the placeholder icon.
    if (hash.isBlank()) {
        Icon(Icons.Outlined.Person, null, Modifier.size(40.dp))
    } else AndroidView(
        factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        modifier = Modifier.size(40.dp),
        onRelease = { Glide.with(it.context.applicationContext).clear(it) },
        update = {
            Glide.with(it)
                .load("https://avatars.steamstatic.com/${hash}_medium.jpg")
                .override(96, 96).circleCrop().into(it)
        },
    )
}
