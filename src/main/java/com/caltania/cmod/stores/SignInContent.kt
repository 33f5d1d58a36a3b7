/*
 * Labels a sign-in button with store_sign_in, passing the store's title, or "GOG" when store is
 * null.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun RowScope.SignInContent(store: LudashiStore?) {
    Text(uiStr(R.string.store_sign_in, store?.title ?: "GOG"))
}
