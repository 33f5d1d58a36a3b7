/*
 * Defines animation duration tokens in milliseconds and builds tween specs and dialog transitions
 * from them. standard, enter and exit all delegate to one tween with FastOutSlowInEasing. They
 * differ only in default duration: 200 ms for standard and enter, 150 ms for exit.
 */
package com.caltania.cmod.ui.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut

/**
 * WinZ animation durations + preset enter/exit transitions. Tokens are
 * exposed as raw ints.
 */
object WinZMotion {
    const val DurationXS = 100
    const val DurationS = 150
    const val DurationM = 200
    const val DurationL = 300
    const val DurationXL = 400

    /** Standard easing used across the surface. */
    private fun <T> spec(duration: Int, delay: Int): FiniteAnimationSpec<T> =
        tween(duration, delay, FastOutSlowInEasing)

    fun <T> standard(duration: Int = DurationM, delay: Int = 0): FiniteAnimationSpec<T> =
        spec(duration, delay)

    fun <T> enter(duration: Int = DurationM, delay: Int = 0): FiniteAnimationSpec<T> =
        spec(duration, delay)

    fun <T> exit(duration: Int = DurationS, delay: Int = 0): FiniteAnimationSpec<T> =
        spec(duration, delay)

    /** Dialog scrim fade. */
    fun dialogScrimEnter(): EnterTransition = fadeIn(animationSpec = standard(DurationScrim))
    /**
     * The scrim fades in over DurationScrim (180 ms) but fades out over the shorter 150 ms.
     */
    fun dialogScrimExit(): ExitTransition = fadeOut(animationSpec = exit(DurationS))

    /** Dialog card fade+scale. */
    fun dialogCardEnter(initialScale: Float = 0.9f): EnterTransition =
        fadeIn(animationSpec = enter()) + scaleIn(initialScale = initialScale, animationSpec = enter())
    /**
     * Mirrors the enter with the 150 ms exit spec, shrinking to 90% while fading out.
     */
    fun dialogCardExit(targetScale: Float = 0.9f): ExitTransition =
        fadeOut(animationSpec = exit()) + scaleOut(targetScale = targetScale, animationSpec = exit())

    /**
     * This is declared after dialogScrimEnter uses it. As a const it is inlined, so the order has
     * no effect.
     */
    const val DurationScrim = 180
}
