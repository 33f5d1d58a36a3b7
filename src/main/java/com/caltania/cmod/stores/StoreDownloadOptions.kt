/*
 * Renders the download settings for one store: rows for folder, language and speed limit, followed
 * by sign-in and sign-out rows. Each setting is read from StoreDownloadPreferences into remembered
 * state on first composition, and the menus, dialog and picker update that state through
 * callbacks. The folder picker and the login screen return results through activity-result
 * launchers. The "gog" store goes through GogLibrary and GogLoginActivity, while every other store
 * is looked up with LudashiStore.find and handled by StoreSessions. Failures are written to a
 * shared error string, which is shown above the first section.
 */
package com.caltania.cmod.stores

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.gog.GogLibrary
import com.caltania.cmod.gog.GogLoginActivity
import com.caltania.cmod.steam.StoreSection
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.launch

@Composable
fun StoreDownloadOptions(store: String, title: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The error and folder values are kept as state objects, not only delegated vars, so
    // storeDownloadOptionsPicker can write to them from its coroutine. An empty error string means
    // there is no error.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // These remember calls take no key, so the preferences are read only on first composition.
    // Later changes to store do not reload them.
    val folderState = remember { mutableStateOf(StoreDownloadPreferences.folder(context, store).path) }
    var folder by folderState
    var language by remember { mutableStateOf(StoreDownloadPreferences.language(context, store)) }
    var limit by remember { mutableLongStateOf(StoreDownloadPreferences.limit(context, store)) }
    var folderDialog by remember { mutableStateOf(false) }
    var languageMenu by remember { mutableStateOf(false) }
    var speedMenu by remember { mutableStateOf(false) }
    // A cancelled picker returns null, and nothing changes. storeDownloadOptionsPicker reports
    // either an error message or the new folder path.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) scope.launch { storeDownloadOptionsPicker(context, store, uri, errorState, folderState) }
    }
    // Only RESULT_OK is acted on. For "gog", a result without a "code" extra does nothing. For any
    // other store, a name that LudashiStore.find does not resolve also does nothing.
    val login = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            if (store == "gog") result.data?.getStringExtra("code")?.let { GogLibrary.signIn(context, it) }
            else LudashiStore.find(store)?.let { StoreSessions.run(context, it) { storeDownloadOptionsLogin(context, it) } }
        }
    }
    // The error line is drawn only when the message has visible text, so a blank message hides it.
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    StoreSection {
        ListItem(
            modifier = Modifier.clickable { folderDialog = true },
            headlineContent = { folderItemHeadline() },
            supportingContent = { folderItemSupporting(folder) },
            leadingContent = { folderItemLeading() },
            trailingContent = { folderItemTrailing() }
        )
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        // The Box holds the row and its DropdownMenu together, so the menu opens anchored to the
        // row that was tapped.
        Box {
            ListItem(
                modifier = Modifier.clickable { languageMenu = true },
                headlineContent = { languageItemHeadline() },
                supportingContent = { languageItemSupporting(language) },
                leadingContent = { languageItemLeading() },
                trailingContent = { languageItemTrailing() }
            )
            // Both dismissing the menu and the close callback passed to languageMenuContent clear
            // languageMenu. The setter lambda only updates the local language state shown in the
            // row.
            DropdownMenu(languageMenu, { languageMenu = false }) {
                languageMenuContent(context, store, language, { languageMenu = false }, { language = it })
            }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        Box {
            ListItem(
                modifier = Modifier.clickable { speedMenu = true },
                headlineContent = { speedItemHeadline() },
                supportingContent = { speedItemSupporting(limit) },
                leadingContent = { speedItemLeading() },
                trailingContent = { speedItemTrailing() }
            )
            DropdownMenu(speedMenu, { speedMenu = false }) {
                // Works the same way as the language menu, passing the current limit and a setter
                // for the local limit state.
                speedMenuContent(context, store, limit, { speedMenu = false }, { limit = it })
            }
        }
    }
    Text(uiStr(R.string.store_language_fallback), style = MaterialTheme.typography.bodySmall)
    StoreSection {
        ListItem(modifier = Modifier.clickable {
            // For non-GOG stores the login activity is told which store to use through the "store"
            // extra. GOG uses its own activity with no extra.
            if (store == "gog") login.launch(Intent(context, GogLoginActivity::class.java))
            else login.launch(Intent(context, StoreLoginActivity::class.java).putExtra("store", store))
        }, headlineContent = { loginItemHeadline(title) }, leadingContent = { loginItemLeading() })
        ListItem(modifier = Modifier.clickable {
            when {
                // The busy check runs before any store branch, so sign-out is refused with a
                // message for every store while that store has a download in progress.
                StoreDownloadPreferences.busy(store) -> error = uiStr(R.string.store_finish_download)
                store == "gog" -> GogLibrary.signOut(context)
                else -> LudashiStore.find(store)?.let { StoreSessions.signOut(context, it) }
            }
        }, headlineContent = { signOutItemHeadline(title) }, leadingContent = { signOutItemLeading() })
    }
    // Both buttons are disabled while the store is busy or StoreSessions.paused is set. Choose
    // closes the dialog before launching the picker with no starting location. Reset re-reads the
    // folder path afterwards and stores any failure message as the error, or an empty string on
    // success.
    if (folderDialog) AlertDialog(onDismissRequest = { folderDialog = false }, confirmButton = {
        TextButton(enabled = !StoreDownloadPreferences.busy(store) && !StoreSessions.paused, onClick = { folderDialog = false; picker.launch(null) }) { folderDialogChooseText() }
    }, dismissButton = {
        TextButton(enabled = !StoreDownloadPreferences.busy(store) && !StoreSessions.paused, onClick = {
            // Clearing the stored folder falls back to the default location
            error = runCatching { StoreDownloadPreferences.setFolder(context, store, null) }.exceptionOrNull()?.message ?: ""
            folder = StoreDownloadPreferences.folder(context, store).path; folderDialog = false
        }) { folderDialogResetText() }
    }, title = { folderDialogTitle() }, text = { folderDialogText() })
}
