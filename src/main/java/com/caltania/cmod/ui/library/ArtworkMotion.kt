package com.caltania.cmod.ui.library

import android.content.SharedPreferences
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.preference.PreferenceManager
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Slow zoom/pan motion for artwork. Every effect is applied inside a single graphicsLayer,
 * so moving artwork causes no recompositions.
 */

/**
 * Master switch for slow zoom/pan on artwork; false unless a surface provides true.
 */
val LocalArtworkMotion = staticCompositionLocalOf { false }

/**
 * When true, artwork motion is paused and the transform holds its last frame.
 */
val LocalArtworkMotionPaused = compositionLocalOf { false }

/** Reads the "animated_artwork" preference and keeps it up to date while composed. */
@Composable
fun rememberArtworkMotionEnabled(): Boolean {
    val context = LocalContext.current
    val prefs = remember { PreferenceManager.getDefaultSharedPreferences(context.applicationContext) }
    // Defaults to true when the preference has never been written.
    val enabled = remember { mutableStateOf(prefs.getBoolean("animated_artwork", true)) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == "animated_artwork") enabled.value = p.getBoolean("animated_artwork", true)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return enabled.value
}

/**
 * Very slow Ken Burns: a cosine-eased zoom between 1.0× and `1.0 + [zoom] * [intensity]` plus a
 * sine-coupled pan, over one [periodMs] cycle. [phaseFraction] offsets the cycle, and [pan] scales
 * the pan within the overscan created by the zoom. A no-op when [LocalArtworkMotion] is off or
 * [intensity] is not positive.
 */
@Composable
fun Modifier.kenBurns(
    zoom: Float = 0.07f,
    periodMs: Int = 22_000,
    pan: Float = 0.8f,
    phaseFraction: Float = 0f,
    intensity: Float = 1f,
): Modifier {
    val enabled = LocalArtworkMotion.current
    // intensity scales the zoom excursion; the pan follows the zoom, so zero intensity stays still.
    if (!enabled || intensity <= 0f) return this
    // Track whether the lifecycle is resumed so motion stops while the screen is in the background.
    val owner = LocalLifecycleOwner.current
    val lifecycleResumed = remember(owner) {
        mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleResumed.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Paused by the surface or by the lifecycle; the transform simply holds its last frame.
    val paused = LocalArtworkMotionPaused.current || !lifecycleResumed.value
    val phase = remember { Animatable(0f) }
    // Restarts when paused or periodMs changes. The remembered phase survives, so a resumed cycle
    // continues where it stopped.
    LaunchedEffect(paused, periodMs) {
        if (paused) return@LaunchedEffect
        // Resume from the current position: finish the running cycle to 1, then snap to 0 and
        // repeat until the effect is cancelled.
        while (isActive) {
            // At least 1 ms so the tween never has a zero duration.
            val remaining = ((1f - phase.value) * periodMs).toInt().coerceAtLeast(1)
            phase.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = remaining, easing = LinearEasing),
            )
            // Phase 1 and phase 0 give the same transform because cos and sin repeat every 2π, so
            // the snap is seamless.
            phase.snapTo(0f)
        }
    }
    // Reading phase.value inside the layer block only invalidates this layer each frame, not the
    // composition.
    return graphicsLayer {
        val t = (phase.value + phaseFraction) * 2f * PI.toFloat()
        // p runs 0→1→0 over a cycle. With the defaults, phase 0.5 gives t = π, p = 1 and scale
        // 1.07.
        val p = (1f - cos(t)) / 2f
        val scale = 1f + zoom * intensity * p
        scaleX = scale
        scaleY = scale
        // Keep the pan inside the overscan created by the centre-scale.
        val excess = (scale - 1f) / 2f
        translationX = size.width * excess * pan * sin(t)
        // Doubling t traces a figure-eight, with vertical travel at three quarters of the
        // horizontal fraction.
        translationY = size.height * excess * pan * 0.75f * sin(t * 2f)
    }
}
