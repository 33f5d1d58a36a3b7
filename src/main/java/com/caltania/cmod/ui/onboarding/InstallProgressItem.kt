/*
 * Wraps the install progress card as a lazy list item, with its label and progress fixed at
 * construction.
 */
package com.caltania.cmod.ui.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InstallProgressItem(
    private val installingLabel: String,
    private val installingProgress: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        InstallProgressCard(installingLabel, installingProgress)
    }
}
