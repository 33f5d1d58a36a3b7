/*
 * Fills a sign-in button's row: while state.busy is true it shows a 22 dp spinner with a 2 dp
 * stroke in place of the label, and otherwise it shows the sign-in text.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun RowScope.SignInButtonContent(state: SteamUiSnapshot) {
    if (state.busy) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    } else {
        Text(uiStr(R.string.steam_ui_sign_in))
    }
}
