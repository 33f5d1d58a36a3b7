/*
 * Draws the card for one onboarding component in a lazy list, looking it up by index in the list
 * given at construction.
 */
package com.caltania.cmod.ui.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ComponentItemContent(
    private val items: List<OnboardingComponent>,
    private val installing: String?,
    private val installingLabel: String,
    private val installingProgress: Int,
    private val cb: OnboardingCallbacks,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val component = items[index]
        // Any non-null installing id makes every card busy, but only the card whose id matches
        // shows as installing.
        ComponentCard(
            component = component,
            isInstalling = installing == component.id,
            busy = installing != null,
            installingLabel = installingLabel,
            installingProgress = installingProgress,
            cb = cb,
        )
    }
}
