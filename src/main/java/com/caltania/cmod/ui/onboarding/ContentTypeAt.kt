/*
 * Adapts a per-component content type function to the index-based form lazy lists take.
 */
package com.caltania.cmod.ui.onboarding

internal class ContentTypeAt(
    private val contentType: (OnboardingComponent) -> Any?,
    private val items: List<OnboardingComponent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
