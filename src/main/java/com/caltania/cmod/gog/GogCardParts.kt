package com.caltania.cmod.gog

import android.content.Context
import android.widget.ImageView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bumptech.glide.Glide
import com.caltania.cmod.R
import com.caltania.cmod.stores.StoreDetailActivity
import java.io.File

/** The cover view of a GOG card (GogCardContent). */
internal val GogCardFactory: (Context) -> ImageView = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } }

internal val GogCardReset: (ImageView) -> Unit = { Glide.with(it.context.applicationContext).clear(it) }

/** Shows the cover requestArt saved, else the game's own image, else the GOG icon. */
internal class GogCardUpdate(private val cachedArt: File?, private val game: GogGame) : (ImageView) -> Unit {
    override fun invoke(view: ImageView) {
        Glide.with(view).load(cachedArt ?: game.image).error(R.drawable.ic_gog).into(view)
    }
}

/** The card's action: the game's detail page, where it is installed or played. */
internal class GogGameAction(private val activity: GogActivity, private val game: GogGame) : () -> Unit {
    override fun invoke() = StoreDetailActivity.open(activity, "gog", game.id)
}

/** Play for an installed game, download for one that is not. */
@Composable
internal fun GogGameIconContent(game: GogGame, stateDelegate: State<GogState>) {
    Icon(if (stateDelegate.value.installed.containsKey(game.id)) Icons.Outlined.PlayArrow else Icons.Outlined.Download, null)
}
