package com.caltania.cmod.steam

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Steam from MainActivity's drawer, against the Steam client stand-in and a copy of its data folder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h820dp-mdpi")
abstract class SteamTestBase {
    @get:Rule val data = TemporaryFolder()
    protected lateinit var steam: SteamActivity
    private var screen: ActivityController<SteamActivity>? = null

    @Before fun copyData() {
        File("stubs/steam-data").copyRecursively(data.root, true)
        System.setProperty("ludashi.steam.data", data.root.path)
        // The device's animation setting off, so spinners don't keep the paused main looper busy.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Frames come only as the test moves the clock, so a running animation can't loop forever.
        ShadowChoreographer.setPaused(true)
        // Compose keeps one UI dispatcher per JVM; Robolectric gives each test a new Choreographer.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val clock = AndroidUiDispatcher.Main[MonotonicFrameClock]!!
        listOf(dispatcher, clock).forEach { ReflectionHelpers.setField(it, "choreographer", Choreographer.getInstance()) }
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    }

    @After fun closeSession() {
        SteamSession.close()
        settle { SteamSession.status == "Disconnected" }
    }

    /** The host's part: the drawer's Steam item starts SteamActivity, which asks for SteamService. */
    protected fun openSteam() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<NavigationView>(R.id.NavigationView).menu.performIdentifierAction(R.id.main_menu_steam, 0)
        // A Steam screen opened before is gone by the time the user comes back.
        screen?.pause()?.stop()?.destroy()
        screen = Robolectric.buildActivity(SteamActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        steam = screen!!.get()
        Robolectric.buildService(SteamService::class.java, shadowOf(main.application).nextStartedService).create().startCommand(0, 1)
    }

    protected fun settle(condition: () -> Boolean) {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < 30_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
        screenshot("steam-timeout")
        error("Timed out; signedIn=${SteamSession.signedIn} loading=${SteamSession.libraryLoading} restoring=${SteamSession.restoring} connected=${SteamSession.connected} saved=${SteamSession.savedAccount} err=${SteamSession.libraryError} status: ${SteamSession.status}; shown: ${nodes().map { it.text() }}")
    }

    protected fun nodes(): List<SemanticsNode> {
        fun find(view: View): List<ViewRootForTest> = listOfNotNull(view as? ViewRootForTest).ifEmpty {
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it)) } }.orEmpty()
        }
        // Every window counts, so menus (popup windows) are found too. Drawing runs the layout pass
        // that brings the semantics up to date.
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").flatMap { view ->
            Picture().apply { view.draw(beginRecording(view.width, view.height)); endRecording() }
            find(view).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
        }
    }

    protected fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString()

    protected fun shows(text: String) = nodes().any { it.text().contains(text) }
    protected fun click(text: String) = nodes().firstOrNull { it.text() == text && SemanticsActions.OnClick in it.config }
        .let { checkNotNull(it) { nodes().map { n -> n.text() } } }
        .config[SemanticsActions.OnClick].action!!.invoke()
    protected fun type(vararg values: String) {
        nodes().filter { SemanticsActions.SetText in it.config }
            .zip(values).forEach { (node, value) -> node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)) }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /** Every open window, in the order they opened, so sheets and dialogs show over their screen. */
    protected fun screenshot(name: String) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val view = steam.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { it.isShown }.forEach { it.draw(canvas) }
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    protected fun signIn(user: String, password: String) {
        // The form reads the session once a second; the button shows its label once connected.
        settle { nodes().any { it.text() == "Sign in" } }
        type(user, password)
        click("Sign in")
    }
}
