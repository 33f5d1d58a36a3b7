/*
 * Builds a bare container on disk, a .wine folder with system32 and a user.reg that holds one
 * override. It then puts a component in through a ComponentUndo journal: files are placed from a
 * payload folder, and a registry value is written while the journal is still open. The tests
 * revert that component and check what comes back: the original files and registry, a changed file
 * left in place and reported, and, for two components over the same file, each one returning the
 * file that was there before it.
 */
package com.caltania.cmod.components

import com.caltania.cmod.components.offline.WineRegistryFile
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A component placed into a container made on disk, then removed through its undo journal. */
@RunWith(RobolectricTestRunner::class)
class ComponentUndoTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary container.
     */
    private val root = Files.createTempDirectory("container").toFile()
    private val wine = File(root, ".wine")
    private val system32 = File(wine, "drive_c/windows/system32")
    /**
     * These are single backslashes in the value; user.reg stores the same key with doubled
     * backslashes.
     */
    private val overrides = "Software\\Wine\\DllOverrides"

    private fun install(name: String, dll: String) {
        system32.mkdirs()
        File(system32, "d3d9.dll").writeText("wine's d3d9")
        // The starting registry holds a DllOverrides section with just "dxgi"="builtin", which
        // must survive the revert.
        File(wine, "user.reg").writeText("WINE REGISTRY Version 2\n;; All keys relative to \\\\User\\\\S-1-5-21\n\n#arch=win64\n\n[Software\\\\Wine\\\\DllOverrides] 1700000000\n#time=1d9\n\"dxgi\"=\"builtin\"\n")
        val payload = Files.createTempDirectory("payload").toFile()
        File(payload, "Windows/System32").mkdirs()
        File(payload, "Windows/System32/d3d9.dll").writeText("native d3d9")
        File(payload, "Windows/System32/$dll").writeText("native $dll")
        val journal = ComponentUndo.open(root, name)
        // The payload uses Windows/System32 while the container uses lowercase windows/system32;
        // the checks read the placed files through the lowercase path.
        journal.place(payload, File(wine, "drive_c"))
        // The override is written between place and close, and the removal test expects the revert
        // to take it out again.
        WineRegistryFile(File(wine, "user.reg")).apply { put(overrides, "d3d9", "\"native,builtin\""); save() }
        journal.close()
    }

    @Test
    fun removingAComponentPutsBackItsFilesAndRegistry() {
        install("d3dx9", "d3dx9_43.dll")
        assertEquals("native d3d9", File(system32, "d3d9.dll").readText())
        assertEquals(listOf("d3dx9"), ComponentUndo.installedNames(root))

        // An empty list of notes means nothing was left behind.
        assertEquals(emptyList<String>(), ComponentUndo.revertAll(root))
        assertEquals("wine's d3d9", File(system32, "d3d9.dll").readText())
        assertFalse(File(system32, "d3dx9_43.dll").exists())
        val reg = WineRegistryFile(File(wine, "user.reg"))
        assertNull(reg.get(overrides, "d3d9"))
        // Asked for as "DXGI", it still finds the value stored as "dxgi", so the lookup ignores
        // case.
        assertEquals("\"builtin\"", reg.get(overrides, "DXGI"))
        assertEquals(emptyList<String>(), ComponentUndo.installedNames(root))
    }

    @Test
    fun aFileChangedSinceInstallIsLeftAndReported() {
        install("d3dx9", "d3dx9_43.dll")
        File(system32, "d3dx9_43.dll").writeText("patched by a game")
        // One file changed after install gives a single note with a count of 1.
        val notes = ComponentUndo.revert(root, "d3dx9")
        assertEquals(listOf("1 file(s) or registry value(s) changed since it went in were left as they are"), notes)
        assertEquals("patched by a game", File(system32, "d3dx9_43.dll").readText())
    }

    @Test
    fun aComponentInstalledAgainOverAnotherOnesFileGivesThatFileBack() {
        install("d3dx9", "d3dx9_43.dll")
        fun place(name: String, text: String) {
            val payload = Files.createTempDirectory("payload").toFile()
            File(payload, "Windows/System32").mkdirs()
            File(payload, "Windows/System32/xinput1_3.dll").writeText(text)
            ComponentUndo.open(root, name).apply { place(payload, File(wine, "drive_c")); close() }
        }
        File(system32, "xinput1_3.dll").writeText("wine's xinput")
        // Order: wine's xinput, then xinput's copy, then d3dx9's copy placed through a second
        // journal under the already installed name d3dx9.
        place("xinput", "native xinput")
        place("d3dx9", "d3dx9's xinput")
        // Reverting d3dx9 gives back xinput's copy, what was there just before d3dx9 placed its
        // own, and not the first file.
        ComponentUndo.revert(root, "d3dx9")
        assertEquals("native xinput", File(system32, "xinput1_3.dll").readText())
        ComponentUndo.revert(root, "xinput")
        assertEquals("wine's xinput", File(system32, "xinput1_3.dll").readText())
    }
}
