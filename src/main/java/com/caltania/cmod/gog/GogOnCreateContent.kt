/*
 * Shows the activity's GOG screen for the game passed in the launching intent's "game" extra.
 */
package com.caltania.cmod.gog

import androidx.compose.runtime.Composable

@Composable
private fun GogOnCreateContent(activity: GogActivity) {
    // getStringExtra returns null when the intent has no "game" extra.
    activity.GogScreen(activity.intent.getStringExtra("game"))
}
