/*
 * Builds the store settings screen in Compose: a top row with a back button and title, then a
 * scrollable column of sections, plus two dialogs driven by remembered state. The status text,
 * tier, root path and dialog flags are created once per composition and handed to the section
 * composables, which read or write them. Choosing a storage folder runs in order: the folder
 * dialog's confirm button starts the system tree picker, and the picker result links the folder in
 * a coroutine, then refreshes the status line and the shown path.
 */
package com.caltania.cmod.steam

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.launch

/**
 * Content of the store settings screen: the settings sections, the status line,
 * the storage folder picker and the download speed tier.
 */
internal class StoreSettingsContent(
    private val activity: StoreSettingsActivity,
) {
    @Composable
    fun Content() {
        // An empty message hides the status line below the integration section; any non-empty text
        // shows it in the error color.
        val statusMessage = remember { mutableStateOf("") }
        // Read from SteamDownloadSettings only on first composition, because remember has no key;
        // later it changes only through the tier section that receives it.
        val downloadTier = remember { mutableIntStateOf(SteamDownloadSettings.tier(activity)) }
        val tierExpanded = remember { mutableStateOf(false) }
        val showDialog = remember { mutableStateOf(false) }
        val alertMessage = remember { mutableStateOf("") }
        // Cached path string shown by the folder section and dialog; it is re-read only after a
        // picker result, so other changes to the storage root are not reflected until then.
        val rootPath = remember { mutableStateOf(SteamStorage.root(activity).path) }
        val scope = rememberCoroutineScope()

        // The picker returns null when the user backs out, and the let then skips linking, leaving
        // status and path unchanged.
        val folderPicker =
            rememberLauncherForActivityResult(
                contract = ActivityResultContracts.OpenDocumentTree(),
            ) { uri ->
                uri?.let {
                    // The coroutine belongs to this composition's scope, so it is cancelled if the
                    // screen leaves composition before it finishes.
                    scope.launch {
                        val ok = SteamStorage.pickRoot(activity, it)
                        if (ok) {
                            statusMessage.value = uiStr(R.string.steam_ui_folder_linked)
                        } else {
                            statusMessage.value = uiStr(R.string.steam_ui_couldnt_link_folder)
                        }
                        // The path is re-read on success and on failure, so the display always
                        // matches whatever root SteamStorage reports after the attempt.
                        rootPath.value = SteamStorage.root(activity).path
                    }
                }
            }

        // Only the horizontal display cutout is padded, so content avoids a side notch in
        // landscape but still runs to the top and bottom edges.
        Column(
            modifier =
                Modifier.fillMaxSize().storeBackground()
                    .windowInsetsPadding(
                        WindowInsets.displayCutout.only(
                            WindowInsetsSides.Horizontal,
                        ),
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back simply finishes the activity; settings are not collected or saved here on
                // exit.
                IconButton(onClick = { activity.finish() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    text = uiStr(R.string.gog_steam_settings_title),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // weight(1f) gives this scrolling column all the height left under the header row, so
            // only the sections scroll and the header stays in place.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                StoreSection { SteamHeaderSection(activity) }
                // The integration section gets both message states so it can raise an alert dialog
                // or set the status line.
                StoreSection { SteamIntegrationSection(alertMessage, activity, statusMessage) }

                if (statusMessage.value.isNotEmpty()) {
                    Text(
                        text = steamStatusText(statusMessage.value),
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                // The folder, feature, social and tier sections appear only while the integration
                // reports enabled.
                if (SteamSettings.enabled(activity)) {
                    StoreSection { SteamDownloadFolderSection(activity, showDialog, rootPath) }

                    Text(
                        text = uiStr(R.string.steam_store_features),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    StoreSection { SteamSocialSection(activity, alertMessage) }

                    StoreSection { SteamDownloadTierSection(tierExpanded, downloadTier, activity) }
                }
            }
        }

        // isNotBlank means a whitespace-only message shows no dialog; dismissing it resets the
        // text to empty, which closes it.
        if (alertMessage.value.isNotBlank()) {
            AlertDialog(
                onDismissRequest = { alertMessage.value = "" },
                confirmButton = { AlertConfirmButton(alertMessage) },
                text = { AlertMessageText(alertMessage) },
            )
        }

        // The confirm button launches the folder picker; the dismiss button also receives the path
        // and status states, so it can change both.
        if (showDialog.value) {
            AlertDialog(
                onDismissRequest = { showDialog.value = false },
                confirmButton = { FolderPickerConfirm(folderPicker, showDialog) },
                dismissButton = { FolderDialogDismiss(activity, rootPath, statusMessage, showDialog) },
                title = { FolderDialogTitle() },
                text = { FolderDialogText(rootPath) },
            )
        }
    }

    /**
     * The label text is resolved through uiStr on every call, so it follows the current string
     * resources; for example, tier 1 or 2 maps to the fast label.
     */
    private companion object {
        // Tier 0 is slow, tier 3 is blazing, any other tier is fast.
        private fun speedLabel(tier: Int): String =
            uiStr(
                when (tier) {
                    0 -> R.string.steam_ui_slow
                    3 -> R.string.steam_ui_blazing
                    else -> R.string.steam_ui_fast
                },
            )
    }
}
