package com.caltania.cmod

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Finds and works the Compose nodes of every window a test opens; create it before the activity.
 * With pausedFrames, frames come only as the clock moves, so an endless animation cannot spin
 * within one idle.
 */
class ComposeScreen(pausedFrames: Boolean = false) {
    val roots = mutableListOf<ViewRootForTest>()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        ShadowChoreographer.setPaused(pausedFrames)
        warmUpNativeGraphics()
    }

    fun settle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Drawing a Compose root measures and lays it out first, so new list items exist.
        roots.filter { it.view.isAttachedToWindow }.forEach { it.view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))) }
    }

    private fun all(root: ViewRootForTest): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    fun clickables(root: ViewRootForTest) = all(root).filter { SemanticsActions.OnClick in it.config }

    /** The last node, in any open window, showing this text or described by it. */
    fun node(label: String): SemanticsNode {
        val nodes = roots.filter { it.view.isAttachedToWindow }.flatMap(::all)
        fun labels(node: SemanticsNode) = (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return nodes.lastOrNull { label in labels(it) } ?: error("No \"$label\" among ${nodes.flatMap(::labels)}")
    }

    /** Settles until [condition] holds; after 30 s fails, naming what the screen shows. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out: " + runCatching { node("\u0000") }.exceptionOrNull()?.message }; settle(); Thread.sleep(50) }
    }

    fun shows(text: String) = runCatching { node(text) }.isSuccess

    /** The clickable node that holds [label]: the node itself or its nearest clickable parent. */
    fun clickable(label: String) = generateSequence(node(label)) { it.parent }.first { SemanticsActions.OnClick in it.config }

    fun click(label: String) = press(clickable(label))

    fun press(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun setText(current: String, text: String) {
        generateSequence(node(current)) { it.parent }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    fun shot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The first view of this type in the tree under this view. */
inline fun <reified T : View> View.findView(): T? = findView(T::class.java)

fun <T : View> View.findView(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this)
    else (this as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findView(type) } }

/**
 * Robolectric's native graphics looks its JNI classes up on the first thread that needs them; when
 * that is a background image decode, the JVM aborts ("Class not found: java/nio/FloatBuffer"). The
 * host's part: use them once on the test thread first.
 */
fun warmUpNativeGraphics() {
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
}
