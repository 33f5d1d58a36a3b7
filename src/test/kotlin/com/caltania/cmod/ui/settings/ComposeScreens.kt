/*
 * Lets Robolectric tests reach Compose content across every attached window. It reads the window
 * manager's list of root views, finds each Compose root under them and flattens its unmerged
 * semantics tree. find, click and texts all build on nodes(), so each call sees the tree as it
 * stands after the last settle.
 */
package com.caltania.cmod.ui.settings

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Finds and clicks Compose nodes by text in every window, as a user would. */
object ComposeScreens {
    /**
     * Advances the paused main looper's clock by millis, 200 ms by default, and runs every task
     * that falls due in that span.
     */
    fun settle(millis: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // WindowManagerGlobal is a hidden platform class, so its singleton and its mViews field
        // are reached by reflection. toList copies the list, so windows added or removed later do
        // not change this snapshot.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun nodes(): List<SemanticsNode> =
        windows().flatMap(::composeRoots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            n.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text.let(::listOfNotNull)
    }

    /**
     * last picks the match that comes last. A node in a later window, or later in depth-first
     * order within one window, wins over earlier ones. No match throws NoSuchElementException.
     */
    fun find(text: String): SemanticsNode = nodes().last { n ->
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } ||
            n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.contains(text)
    }

    fun click(text: String) = clickNode(find(text))

    fun clickNode(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // Walks up to the nearest ancestor that has an OnClick action, so clicking a label reaches
        // the row or button around it. If there is no such ancestor, n!! throws.
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The decor view must already be laid out, because createBitmap rejects a width or height
        // of zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Images go under target/screenshots relative to the working directory, and a file of the
        // same name is overwritten.
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
