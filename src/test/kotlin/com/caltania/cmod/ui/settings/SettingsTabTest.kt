/*
 * Launches MainActivity under Robolectric, switches to the Settings tab and drives it through
 * ComposeScreens. The tests check what is shown, what lands in the default SharedPreferences,
 * which activities, dialogs and toasts appear, and the effects of theme, language and file
 * choices. The abstract base keeps every started controller in opened so that closeActivities can
 * pause, stop and destroy them, newest first, after each test. An activity only gets this cleanup
 * if it is launched through start. Each subclass holds a single test.
 */
package com.caltania.cmod.ui.settings

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.DocumentsContract
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.preference.PreferenceManager
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.settings.ComposeScreens.click
import com.caltania.cmod.ui.settings.ComposeScreens.find
import com.caltania.cmod.ui.settings.ComposeScreens.settle
import com.caltania.cmod.ui.settings.ComposeScreens.texts
import com.caltania.cmod.ui.theme.CaltaniaThemeManager
import com.caltania.cmod.ui.theme.CaltaniaThemeType
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts MainActivity on its Settings tab. Each job is its own class: Compose under Robolectric
 * recomposes only in the first test of a JVM, so every class runs in a fresh one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp-mdpi")
abstract class SettingsTabTest {
    protected lateinit var activity: MainActivity
    /**
     * This getter is evaluated on each access, so it needs activity to be set and it follows the
     * new instance after a recreate.
     */
    protected val prefs get() = PreferenceManager.getDefaultSharedPreferences(activity)

    protected val opened = mutableListOf<ActivityController<*>>()

    /**
     * setup() takes the activity to resumed. With a null intent, Robolectric builds a default one
     * for the class.
     */
    protected fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    @After
    fun closeActivities() = opened.reversed().forEach { it.pause().stop().destroy() }

    protected fun openSettings(): MainActivity {
        activity = start(MainActivity::class.java)
        showTab(R.id.bottom_nav_settings)
        return activity
    }

    protected fun showTab(id: Int) {
        activity.requireViewById<BottomNavigationView>(R.id.BottomNavigationView).selectedItemId = id
        settle()
    }

    protected fun text(id: Int) = activity.getString(id)

    protected fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

}

class SettingsTabShowsGroupsTest : SettingsTabTest() {
    @Test
    fun settingsTabShowsEveryGroupAndOpensAbout() {
        openSettings()
        // The texts are gathered once, and each expected group label is then checked against that
        // snapshot, with the label itself as the failure message.
        val shown = texts()
        listOf(
            R.string.ui_animated_artwork, R.string.app_language, R.string.midi_sound_font, R.string.cursor_speed,
            R.string.ui_capture_external_pointer, R.string.pause_resume_wine, R.string.ui_file_manager, R.string.steam_ui_stores, R.string.box64_preset,
            R.string.fexcore_preset, R.string.ui_caltania_path, R.string.ui_shortcut_export_path, R.string.ui_labs,
            R.string.ui_app_updates, R.string.about,
        ).forEach { assertTrue(text(it), text(it) in shown) }
        ComposeScreens.screenshot(activity, "settings")
        click(text(R.string.about))
        // Clicking About must leave a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}

class SettingsPersistTest : SettingsTabTest() {
    @Test
    fun changesPersistAcrossLeavingAndReopeningTheTab() {
        openSettings()
        click(text(R.string.high_refresh_rate))
        click(text(R.string.ui_theme_color))
        click("Blue")
        // The first node that has a SetProgress action is taken as the slider. It is set to 150f,
        // and the tab must later show 150%.
        ComposeScreens.nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(150f)
        settle()
        click(text(R.string.box64_preset))
        click("Performance")
        click(text(R.string.ui_caltania_path))
        // Clicking the path row starts an activity for a result. The test answers it with a tree
        // URI for primary:Games from the external storage provider, as a folder picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        settle()

        // Going to the library tab and back checks that every choice survives leaving the tab.
        showTab(R.id.bottom_nav_library)
        showTab(R.id.bottom_nav_settings)
        assertEquals(true, prefs.getBoolean("high_refresh_rate_mode", false))
        // Climbs from the label through its ancestors to the first one with a direct child that
        // has a ToggleableState, and takes that state as the switch's. firstNotNullOf throws if no
        // ancestor has one.
        val switch = generateSequence(find(text(R.string.high_refresh_rate))) { it.parent }.firstNotNullOf { row ->
            row.children.firstNotNullOfOrNull { it.config.getOrElseNullable(SemanticsProperties.ToggleableState) { null } }
        }
        assertEquals(ToggleableState.On, switch)
        val shown = texts()
        assertTrue("Blue" in shown && "150%" in shown && "Performance" in shown)
        // The chosen tree is shown as a path ending in /Games.
        assertTrue(shown.any { it.endsWith("/Games") })
        // The preset is stored in upper case, while the page shows Performance.
        assertEquals("PERFORMANCE", prefs.getString("box64_preset", null))
    }
}

class LabsAndGpuTestsOpenTest : SettingsTabTest() {
    @Test
    fun labsAndTheGpuTestScreenOpen() {
        openSettings()
        click(text(R.string.ui_labs))
        // nextStartedActivity only returns the recorded intent. start then launches it as a
        // controller that closeActivities will close.
        val labsIntent = shadowOf(activity).nextStartedActivity
        assertEquals(CaltaniaLabsActivity::class.java.name, labsIntent.component!!.className)
        val labs = start(CaltaniaLabsActivity::class.java, labsIntent)
        settle()
        assertTrue(texts().any { it.startsWith("CPU canvas") })
        ComposeScreens.screenshot(labs, "labs")

        click(text(R.string.ui_gpu_tests))
        val gpuIntent = shadowOf(labs).nextStartedActivity
        val app = RuntimeEnvironment.getApplication()
        val worker = Robolectric.setupService(GpuTestWorkerService::class.java)
        // Binding to GpuTestWorkerService from the app is answered with this worker's binder, so
        // the GPU screen talks to a real service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GpuTestWorkerService::class.java), worker.onBind(gpuIntent))
        val gpu = start(GpuTestsActivity::class.java, gpuIntent)
        settle()
        assertTrue(text(R.string.ui_checking_vulkan_device_compatibility) in texts())
        // The request id travels under a hidden key the worker does not read, so no reply
        // matches and the check ends at its timeout.
        settle(12_500)
        assertEquals(text(R.string.ui_vulkan_driver_timed_out), gpu.status)
        ComposeScreens.screenshot(gpu, "gpu-tests")
    }
}

class ThemeAndLanguageTest : SettingsTabTest() {
    @Test
    fun themeAndLanguageChoicesApply() {
        openSettings()
        click(text(R.string.ui_theme_color))
        click("Red")
        assertEquals(CaltaniaThemeType.RED, CaltaniaThemeManager.currentTheme(activity))
        // The fragment in FLFragmentContainer is drawn into a bitmap. After Red is picked, its
        // pixel at (2, 2) must equal 0xFF1C1213 exactly.
        val page = activity.supportFragmentManager.findFragmentById(R.id.FLFragmentContainer)!!.requireView()
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        page.draw(Canvas(bitmap))
        assertEquals(0xFF1C1213.toInt(), bitmap.getPixel(2, 2))

        click(text(R.string.app_language))
        click(text(R.string.app_language_english))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // select refuses fr with IllegalArgumentException, and the app locale must still be en
        // afterwards.
        assertThrows(IllegalArgumentException::class.java) { AppLanguageSettings.select("fr") }
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }
}

class PortugueseLanguageTest : SettingsTabTest() {
    @Test
    fun portugueseShowsThroughoutAndEnglishComesBack() {
        openSettings()
        choose("Português (Brasil)", "pt-rBR")
        assertEquals("pt-BR", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // stringResource and uiStr alike, the bottom navigation and a dialog.
        assertTrue(texts().containsAll(listOf("Idioma do app", "Baixar artes dos jogos automaticamente")))
        assertEquals("Configurações", settingsTitle())
        // Clicking Duplicar must open a dialog whose message is in Portuguese too.
        click("Duplicar")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Deseja duplicar esta predefinição?", dialog.requireViewById<TextView>(android.R.id.message).text)
        dialog.dismiss()

        choose("English", "en")
        assertTrue(texts().containsAll(listOf("App language", "Download game artwork automatically")))
        assertEquals("Settings", settingsTitle())
    }

    /**
     * Reads the Settings item's title from the bottom navigation menu, which the recreate reloads
     * in the new locale.
     */
    private fun settingsTitle() = activity.requireViewById<BottomNavigationView>(R.id.BottomNavigationView).menu.findItem(R.id.bottom_nav_settings).title.toString()

    /** Picks a language; then the host's part: the system recreates the activity in the app's new locale. */
    private fun choose(language: String, qualifier: String) {
        click(text(R.string.app_language))
        click(language)
        // The + prefix adds the qualifier to Robolectric's current ones, so the recreated activity
        // loads that locale's resources.
        RuntimeEnvironment.setQualifiers("+$qualifier")
        // opened.last() is the MainActivity controller here. activity must point to the new
        // instance so that prefs, text and later lookups read it.
        activity = opened.last().recreate().get() as MainActivity
        settle()
    }
}

class ReinstallImageFsTest : SettingsTabTest() {
    @Test
    fun theImageIsMadeAgainFromTheBundledArchive() {
        openSettings()
        val root = File(activity.filesDir, "imagefs")
        // A stray file under usr must be gone afterwards, which shows that the image was rebuilt
        // rather than added to.
        val stray = File(root, "usr/stray.txt").apply { parentFile!!.mkdirs(); writeText("left over") }
        click(text(R.string.reinstall_imagefs))
        // Waits up to 250 rounds of a 20 ms sleep plus 20 ms of looper time for a toast, which
        // must then be the reinstalled message.
        repeat(250) { if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(20); settle(20) } }
        assertEquals(text(R.string.ui_imagefs_reinstalled), ShadowToast.getTextOfLatestToast())
        assertFalse(stray.exists())
        // The rebuilt image must hold opt and the two usr/tmp directories.
        assertTrue(listOf("opt", "usr/tmp/.X11-unix", "usr/tmp/.sysvshm").all { File(root, it).isDirectory })
    }
}

class PresetRulesTest : SettingsTabTest() {
    @Test
    fun builtInPresetIsKeptWhileADuplicateCanBeEditedAndRemoved() {
        openSettings()
        // Remove on the preset shown at first is refused, and only a toast appears.
        click(text(R.string.remove))
        assertEquals(text(R.string.you_cannot_remove_this_preset), ShadowToast.getTextOfLatestToast())
        click(text(R.string.duplicate))
        confirm()
        // The confirmed duplicate is stored under fexcore_preset with a CUSTOM- id. It is listed
        // as Stability followed by the duplicate label in parentheses.
        val copy = prefs.getString("fexcore_preset", null)!!
        assertTrue(copy.startsWith("CUSTOM-") && "Stability (${text(R.string.duplicate)})" in texts())
        click(text(R.string.edit))
        // The edit field is found by its current text, and SetText replaces that text with Mine.
        val name = ComposeScreens.nodes().first { it.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text == "Stability (${text(R.string.duplicate)})" }
        name.config[SemanticsActions.SetText].action!!(AnnotatedString("Mine"))
        settle()
        click(text(R.string.save))
        assertTrue("Mine" in texts())
        click(text(R.string.remove))
        confirm()
        // After the copy is removed, fexcore_custom_presets holds an empty JSON object.
        assertEquals("{}", prefs.getString("fexcore_custom_presets", null))
        assertTrue("Mine" !in texts())
    }
}
