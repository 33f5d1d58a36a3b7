/*
 * Shows a settings card where the user picks the built-in decoder and toggles software decoding.
 * The caller holds the state: it passes in the current decoder string and flag, and gets changes
 * back through the two callbacks.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

@Composable
fun CodecsSettings(
    decoder: String,
    software: Boolean,
    onDecoder: (String) -> Unit,
    onSoftware: (Boolean) -> Unit,
) {
    // Order matters here: index 1 is shown for "ffmpeg" and maps back to it, and index 0 stands
    // for any other decoder value, so "gstreamer" or "" both display entries[0].
    val entries = stringArrayResource(R.array.builtin_decoder_entries).toList()
    SettingsCard {
        Text(
            stringResource(R.string.codecs),
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        // The remember keys keep one selection lambda across recompositions until the callback or
        // entries change.
        SettingChoice(
            label = stringResource(R.string.builtin_decoder),
            value = entries[if (decoder == "ffmpeg") 1 else 0],
            options = entries,
            // The second entry selects ffmpeg; anything else falls back to gstreamer.
            onSelect = remember(onDecoder, entries) {
                { selection: String ->
                    onDecoder(if (entries.indexOf(selection) == 1) "ffmpeg" else "gstreamer")
                }
            },
        )

        SettingsDivider()
        // The new checked value goes straight to onSoftware, and the switch only moves once the
        // caller passes back an updated software.
        SettingToggle(
            label = stringResource(R.string.software_decoding),
            checked = software,
            onCheckedChange = onSoftware,
        )
    }
}
