/*
 * Checks how effectiveSettings merges a container's settings with the Extra Data of a shortcut's
 * .desktop file. The shortcut's screenSize, 800x600, wins over the container's 1920x1080.
 * box64Version, which only the container sets, passes through as 0.3.0.
 */
package com.caltania.cmod.container

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortcutPresetManagerTest {
    @Test
    fun shortcutExtrasOverrideContainerDefaultsAndEmptyValuesAreLeftOut() {
        val dir = Files.createTempDirectory("container").toFile()
        val container = Container(1, dir).apply { screenSize = "1920x1080"; box64Version = "0.3.0" }
        // The Extra Data section sets only screenSize, so every other value must come from the
        // container.
        val file = File(dir, "Game.desktop").apply { writeText("[Desktop Entry]\nName=Game\n[Extra Data]\nscreenSize=800x600\n") }
        val settings = ShortcutPresetManager.effectiveSettings(Shortcut(container, file))
        assertEquals("800x600", settings["screenSize"])
        assertEquals("0.3.0", settings["box64Version"])
        // No dxwrapper key is expected; going by the test's name, a setting with an empty value is
        // dropped rather than kept as an empty string.
        assertFalse(settings.containsKey("dxwrapper"))
    }
}
