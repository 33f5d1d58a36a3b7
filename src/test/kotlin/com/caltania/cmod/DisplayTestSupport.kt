package com.caltania.cmod

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.caltania.cmod.container.Container
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Writes a container in the on-disk format and returns the intent that runs it. */
fun runContainerIntent(context: Context, id: Int, name: String): Intent {
    Container(id, File(context.filesDir, "containers/$id")).apply { setName(name) }.saveData()
    return Intent(context, XServerDisplayActivity::class.java).putExtra("container_id", id)
}

/**
 * Compose's main-thread dispatcher is one per JVM and keeps the Choreographer and pending flags of
 * the test that made it, which Robolectric resets between tests: point it at this test's.
 */
fun resetComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun set(target: Any, name: String, value: Any) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    val choreographer = Choreographer.getInstance()
    set(dispatcher, "choreographer", choreographer)
    set(dispatcher, "scheduledTrampolineDispatch", false)
    set(dispatcher, "scheduledFrameDispatch", false)
    set(dispatcher.frameClock, "choreographer", choreographer)
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** The Compose root inside a view tree. */
fun View.composeRoot(): ViewRootForTest? =
    this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

private fun SemanticsNode.find(label: String): SemanticsNode? {
    val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    if (label in texts && config.getOrNull(SemanticsActions.OnClick) != null) return this
    return children.firstNotNullOfOrNull { it.find(label) }
}

fun ViewRootForTest.hasText(label: String): Boolean {
    fun SemanticsNode.has(): Boolean = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } || children.any { it.has() }
    return semanticsOwner.unmergedRootSemanticsNode.has()
}

/** Clicks the clickable node labelled by its text or content description. */
fun ViewRootForTest.click(label: String) {
    val node = checkNotNull(semanticsOwner.rootSemanticsNode.find(label)) { "no clickable '$label'" }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
