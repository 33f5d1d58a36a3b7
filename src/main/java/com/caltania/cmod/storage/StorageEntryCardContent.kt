/*
 * Renders one storage entry as a row with three parts. The first is a picture for game entries or
 * a tinted category icon otherwise. Next come the title, the formatted size and the path.
 * Removable entries also get a trash button. That button deletes nothing itself: it adds the entry
 * to the shared confirmation list. working and scanning are only read, to disable that button
 * while either is true.
 */
package com.caltania.cmod.storage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.caltania.cmod.R

internal class StorageEntryCardContent(
    private val category: StorageCategory,
    private val entry: StorageEntry,
    private val working: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val confirmation: MutableState<List<StorageEntry>?>,
) {
    @Composable
    operator fun invoke(
        outlinedCardScope: ColumnScope,
    ) {
        Row(
                modifier = Modifier.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (category == StorageCategory.GAMES) {
                    // The factory builds the view once with clicks and focus turned off on it.
                    // update applies StorageImageLoader(entry) to the view after creation and on
                    // each recomposition. onRelease hands the view to StorageImageReset when it
                    // leaves composition.
                    AndroidView(
                        factory = { context ->
                            StorageImageViewFactory(context).apply {
                                isClickable = false
                                isFocusable = false
                            }
                        },
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        onRelease = StorageImageReset,
                        update = StorageImageLoader(entry),
                    )
                } else {
                    Icon(
                        imageVector = categoryIcon(category),
                        contentDescription = null,
                        tint = categoryColor(category),
                    )
                }
                // weight(1f) gives the text column the row width left over after the icon and
                // trash button, so long paths are cut to two lines with an ellipsis instead of
                // pushing the button out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = entry.target.title,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = bytes(entry.bytes),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        text = entry.target.file.path,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (entry.target.removable) {
                    // The button is disabled while working or scanning is true, so no entry is
                    // queued while either is under way.
                    IconButton(
                        enabled = !working.value && !scanning.value,
                        onClick = { confirmation.value = (confirmation.value.orEmpty() + entry).distinctBy { it.target.file.path } },
                    ) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_trash), contentDescription = null)
                    }
                }
            }
    }
}
