/*
 * Draws one store game as a tappable poster card in a lazy grid and decides what a tap does. When
 * the cell first shows a game with a given id, it checks on the IO dispatcher whether the game is
 * installed. The cover comes from Epic artwork, a cached art file or the store's cover URL, in
 * that order of preference. A tap follows one of three flows, chosen by store type and game
 * status: a Lumen download with login, an install, or a plain session tap. The per-game `opening`
 * flag blocks repeat taps until the chosen flow ends. Overlays show a grouped badge, a status
 * label and a progress bar, and the title and detail lines sit below the image.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

import coil.compose.AsyncImage

import com.caltania.cmod.R

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grid item content that looks up a game by index. The revision in `stateDelegate` is read only to
 * invalidate the cached art-file lookup.
 */
class GameGridItem(
  private val items: List<StoreGame>,
  private val activity: StoreActivity,
  private val store: LudashiStore,
  private val stateDelegate: State<StoreState>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int
  ) {
    // The index must be within `items`, or this throws.
    val game = items[index]
    val context = activity
    // Keyed on the game id, so the check runs once per game shown in this cell. It only moves
    // `installed` from false to true and never clears it.
    androidx.compose.runtime.LaunchedEffect(game.id) {
      if (!game.installed) {
        game.installed = withContext(kotlinx.coroutines.Dispatchers.IO) {
          com.caltania.cmod.runtime.store.InstalledGames.isInstalled(
            context.filesDir.absolutePath,
            store.id,
            game,
          )
        }
      }
    }
    // Because the revision is a key of the `remember` below, a revision change makes the cell look
    // for the art file on disk again.
    val revision = stateDelegate.value.revision
    // For example, store id `epic` and key `42` give `cacheDir/epic-art/42.jpg`.
    val artFile = androidx.compose.runtime.remember(game.key, revision) {
      val f = File(context.cacheDir, "${store.id}-art/${game.key}.jpg")
      // A missing file or a directory gives null, so the cover URL is used instead.
      f.takeIf { it.isFile }
    }
    // The lambda captures the activity, store and game, so it is rebuilt only when one of them
    // changes.
    val onOpen: () -> Unit = androidx.compose.runtime.remember(activity, store, game) {
      {
        // Guard against a burst of taps: the flag is checked and set
        // synchronously here, before any dispatch, so repeated taps cannot
        // stack up multiple downloads.
        if (game.opening) {
          Unit
        } else {
          game.opening = true
          // Lumen games in the Cached state go through a session tap, and login is finished inside
          // the tap's callback.
          if (store is LumenStore && game.status == GameStatus.Cached) {
            kotlinx.coroutines.MainScope().launch {
              val refreshed = android.app.ProgressDialog.show(
                context,
                context.getString(R.string.store_starting_download),
                context.getString(R.string.store_downloading_game),
                true,
              )
              // Any exit from the flow must clear the guard again.
              try {
                // The callback dismisses the progress dialog in `finally`, so the dialog closes
                // whether or not login succeeds.
                StoreSessions.tap(context, game, activity.lifecycleScope) { try { finishLogin(activity, store) } finally { refreshed.dismiss() } }
              } finally {
                // This also runs when `tap` throws, so a failed tap still lets the game be opened
                // again.
                if (game.opening) game.opening = false
              }
            }
          } else if (game.status == GameStatus.Idle) {
            // The fifth argument makes the dialog cancelable, which is what fires the cancel
            // listener set below.
            val dialog = android.app.ProgressDialog.show(
              context,
              context.getString(com.caltania.cmod.R.string.store_launch_wait_title),
              context.getString(com.caltania.cmod.R.string.store_launch_wait_msg),
              true,
              true,
            )
            val download = kotlinx.coroutines.MainScope().launch {
              // The `finally` block clears the guard and closes the dialog on success, failure or
              // cancellation.
              try { installGame(activity, store, game) } finally { game.opening = false; dialog.dismiss() }
            }
            // Cancelling the dialog cancels the install coroutine, and that coroutine's `finally`
            // block then clears the guard.
            dialog.setOnCancelListener { download.cancel() }
          } else {
            // Runs StoreSessions.tap off the main thread.
            kotlinx.coroutines.MainScope().launch {
              kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                // The tap's callback goes back to a main scope to finish login. The guard is
                // cleared once `tap` returns or throws, whether or not that callback has run yet.
                try { StoreSessions.tap(context, game) { kotlinx.coroutines.MainScope().launch { finishLogin(activity, store) } } } finally { game.opening = false }
              }
            }
          }
        }
      }
    }
    OutlinedCard(
      onClick = onOpen,
      shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
    ) {
      // Prefer the cached art file over the store's cover URL.
      val imageModel: Any? = if (store is com.caltania.cmod.stores.epic.EpicStore
        && game.status == GameStatus.Cached) {
        // Cached Epic games take their artwork from `EpicArtwork` by key and ignore both the art
        // file and the cover URL.
        com.caltania.cmod.stores.epic.EpicArtwork.forKey(game.key)
      } else {
        // If there is no art file, the store's cover URL is used.
        artFile ?: store.coverUrl(game)
      }
      Column(modifier = Modifier.fillMaxWidth()) {
        // Progress is read once here, so the check and the bar below use the same value.
        val progress = game.progress
        Box(
          modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
        ) {
          // Both `error` (the load failed) and `fallback` (a null model) show the gamepad icon.
          AsyncImage(
            model = imageModel,
            contentDescription = game.title,
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
            error = androidx.compose.ui.graphics.vector.rememberVectorPainter(
              Icons.Outlined.SportsEsports,
            ),
            fallback = androidx.compose.ui.graphics.vector.rememberVectorPainter(
              Icons.Outlined.SportsEsports,
            ),
          )
          // Grouped games get a small red info badge in the top-left corner.
          if (game.grouped) {
            Surface(
              shape = androidx.compose.foundation.shape.CircleShape,
              color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f),
              contentColor = MaterialTheme.colorScheme.error,
              border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
              modifier = Modifier.align(Alignment.TopStart).padding(6.dp).size(24.dp),
            ) {
              Icon(
                Icons.Outlined.Info,
                contentDescription = stringResource(R.string.cloudsaves_no_save_detected),
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(4.dp),
              )
            }
          }
          // The status label is hidden for Idle games. A null label is shown as an empty string.
          if (game.status != GameStatus.Idle) {
            Surface(
              shape = MaterialTheme.shapes.small,
              color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
              contentColor = MaterialTheme.colorScheme.onSurface,
              modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
            ) {
              Text(
                game.status.label()?.asString().orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
              )
            }
          }
          // The bar appears only while installing or uninstalling and once progress reaches
          // `DOWNLOAD_START_PROGRESS`. Below that value no bar is drawn.
          if (
            (game.status == GameStatus.Installing || game.status == GameStatus.Uninstalling) &&
            progress >= DOWNLOAD_START_PROGRESS
          ) {
            androidx.compose.material3.LinearProgressIndicator(
              progress = { progress },
              modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
            )
          }
        }
        Column(
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
          MarqueeText(
            text = game.title,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth(),
          )
          // The detail line is cut to one line with an ellipsis.
          Text(
            game.detail,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
    }
  }
}
