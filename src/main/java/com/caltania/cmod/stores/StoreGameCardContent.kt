/*
 * Draws a game card's body inside a column: a cropped cover image on top, then a row with the
 * title, an install status line and an action button. The image is the local art file when one is
 * given, otherwise the game's image, with the store icon shown if loading fails. The label and
 * icon both read the installed map from the shared snapshot state, so they follow changes to it.
 * The button opens the game through the activity whatever the install status.
 */
package com.caltania.cmod.stores

import android.widget.ImageView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import java.io.File

@Composable
internal fun ColumnScope.StoreGameCardContent(
    art: File?,
    game: StoreGame,
    store: LudashiStore,
    activity: StoreActivity,
    state: State<StoreSnapshot>,
) {
    // Glide loads in update, which runs after creation and again on recomposition, and onRelease
    // clears the request so a removed view stops loading. The 460:215 ratio ties the card's height
    // to its width.
    AndroidView(
        factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(6.dp)
            .aspectRatio(460f / 215f)
            .clip(RoundedCornerShape(12.dp)),
        onRelease = { imageView -> Glide.with(imageView.context.applicationContext).clear(imageView) },
        update = { imageView -> Glide.with(imageView).load(art ?: game.image).error(store.icon).into(imageView) },
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 0.dp, end = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text the leftover width so the button keeps its size, and titles
        // longer than one line end in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(game.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            Text(
                uiStr(if (state.value.installed.containsKey(game.key)) R.string.gog_installed else R.string.gog_not_installed),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        IconButton(onClick = { StoreActivity.openGame(activity, store, game) }) {
            Icon(
                if (state.value.installed.containsKey(game.key)) Icons.Outlined.PlayArrow else Icons.Outlined.Download,
                null,
            )
        }
    }
}
