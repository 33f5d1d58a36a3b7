/*
 * Draws the Steam icon, the login heading and the introduction text as three bare siblings with no
 * container, so the caller's layout arranges them; landscape only shrinks the icon.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/** Brand mark, heading and introduction text shown above the login form. */
@Composable
internal fun LoginFormIntroduction(
    landscape: Boolean,
) {
    // The icon is 48.dp in landscape and 64.dp otherwise, always tinted white whatever the theme,
    // and has no content description.
    Icon(
        painter = painterResource(R.drawable.ic_steam),
        contentDescription = null,
        modifier = Modifier.size(if (landscape) 48.dp else 64.dp),
        tint = Color.White,
    )
    Text(uiStr(R.string.steam_ui_login_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        uiStr(R.string.steam_ui_login_intro),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
