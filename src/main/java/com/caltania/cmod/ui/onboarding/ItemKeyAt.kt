/*
 * Turns a per-component key function into an index-to-key function over the given list.
 */
package com.caltania.cmod.ui.onboarding

internal class ItemKeyAt(
    private val key: (OnboardingComponent) -> Any,
    private val items: List<OnboardingComponent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
