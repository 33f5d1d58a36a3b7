/*
 * Shows a Steam friends list and, once a friend is picked, a chat with that friend. Both views
 * read the friends, messages and status flows of SteamSocial. The selected friend id switches the
 * view, with 0 meaning no friend is selected. Changing the selection also requests that friend's
 * history and resets the draft. Back first clears the selection and only then calls onBack. When
 * SteamSocial.enabled is false, only the header and a notice are drawn.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
fun SteamFriendsScreen(onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val friends by SteamSocial.friends.collectAsState()
    val messages by SteamSocial.messages.collectAsState()
    val status by SteamSocial.status.collectAsState()
    // Id 0 is the no-selection sentinel that every branch below tests to choose between the list
    // and the chat.
    val selected = remember { mutableLongStateOf(0L) }
    // Keyed on the selected id, so switching friends or returning to the list starts with an empty
    // draft.
    val draft = remember(selected.longValue) { mutableStateOf("") }

    LaunchedEffect(Unit) { SteamSocial.appEvent(context) }
    // Restarts on every selection change, and skips id 0 so history is only requested for a real
    // friend.
    LaunchedEffect(selected.longValue) { if (selected.longValue != 0L) SteamSocial.history(context, selected.longValue) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row {
            // On the list, the back button shows only if the caller passed onBack. In the chat it
            // returns to the list instead of leaving.
            if (selected.longValue != 0L || onBack != null) {
                IconButton(onClick = {
                    if (selected.longValue != 0L) selected.longValue = 0L else onBack?.invoke()
                }) { Text("<") }
            }
            // Falls back to the generic title when no friend matches, as with selection 0 or a
            // friend no longer in the list.
            val friend = friends.firstOrNull { it.id == selected.longValue }
            Text(friend?.name ?: uiStr(R.string.steam_friends), modifier = Modifier.weight(1f).padding(12.dp), style = MaterialTheme.typography.titleLarge)
        }
        if (!SteamSocial.enabled(context)) {
            Text(uiStr(R.string.steam_social_disabled))
            // Column is inline, so this return leaves the whole screen function after the header
            // and notice are drawn.
            return
        }
        if (status.isNotBlank()) Text(status, modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall)
        if (selected.longValue == 0L) {
            LazyColumn(
                modifier = Modifier.weight(1f),
            ) {
                // A placeholder row stands in when the friends list is empty.
                if (friends.isEmpty()) item {
                    Text(uiStr(R.string.steam_social_no_friends), modifier = Modifier.padding(12.dp))
                }
                items(friends, key = { it.id }) { friend ->
                    Card(
                        onClick = { selected.longValue = friend.id },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    ) { Text(friend.name, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.titleMedium) }
                }
            }
        } else {
            // A friend with no entry in the message map gets an empty chat.
            val list = messages[selected.longValue].orEmpty()
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With reverseLayout, index 0 sits at the bottom. Reversing the list puts the last
                // message there, so the newest message shows at the bottom. Per-message keys keep
                // rows stable as messages arrive.
                items(list.asReversed().size, key = { list.asReversed()[it].key }) { index ->
                    val item = list.asReversed()[index]
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (item.self) Arrangement.End else Arrangement.Start,
                    ) {
                        Card(
                            shape = MaterialTheme.shapes.large,
                            colors = CardDefaults.cardColors(
                                containerColor = if (item.self) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceContainerHigh,
                            ),
                        ) { Text(item.text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it.take(2048) },
                    modifier = Modifier.weight(1f),
                    label = { Text(uiStr(R.string.steam_social_message)) },
                    maxLines = 3,
                )
                // Disabled for blank drafts. The draft is cleared only when send returns true, so
                // a failed send keeps the text for a retry.
                IconButton(onClick = { if (SteamSocial.send(context, selected.longValue, draft.value)) draft.value = "" }, enabled = draft.value.isNotBlank()) { Text(">") }
            }
        }
    }
}
