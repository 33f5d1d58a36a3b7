/*
 * Wraps a column-scoped content lambda as a plain composable function object that renders it
 * inside WinZOverlayTheme, forwarding the view holder.
 */
package com.caltania.cmod.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import com.caltania.cmod.ui.theme.WinZOverlayTheme
import kotlin.jvm.internal.Ref

internal class OverlayContent(
    private val composeView: Ref.ObjectRef<ComposeView?>,
    private val content: @Composable (ColumnScope.(() -> Unit) -> Unit),
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        WinZOverlayTheme {
            // The holder is a mutable ObjectRef, so the body reads whatever ComposeView it holds
            // at composition time, not at construction.
            OverlayContentBody(composeView, content)
        }
    }
}
