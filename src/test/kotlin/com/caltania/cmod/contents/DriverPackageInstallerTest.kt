/*
 * Packs driver zips into temporary files, each holding meta.json and small library files made by
 * elf(), and installs them through DriverPackageInstaller using file Uris. A freedreno package is
 * accepted only when its libGL names the gallium library as needed. Once accepted, it gets an id
 * and a version label, and both OpenGLDriverManager and ContentsManager list it next to the
 * bundled driver. A meta.json with no type goes to the adrenotools folder instead. IOException
 * marks a refused package, and a refused package leaves no entry behind.
 */
package com.caltania.cmod.contents

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DriverPackageInstallerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val freedrenoMeta =
        """{"type":"freedreno","schemaVersion":1,"libraryName":"libGL.so.1","name":"Mesa Turnip","packageVersion":"25.1","driverVersion":"Mesa 25.1.3-devel"}"""

    @Test
    fun aFreedrenoZipInstallsAndIsListedWithItsLabel() {
        // libGL.so.1 names libgallium-25.1.so as needed, and the gallium library names nothing.
        val zip = zip("meta.json" to freedrenoMeta.toByteArray(), "libGL.so.1" to elf("libgallium-25.1.so"), "libgallium-25.1.so" to elf())
        val result = DriverPackageInstaller.install(context, zip)
        assertTrue(result.freedreno)
        // The name "Mesa Turnip" becomes Mesa_Turnip, followed by the packageVersion 25.1 and then
        // -1.
        assertEquals("Mesa_Turnip-25.1-1", result.id)
        // The label keeps just 25.1.3 from the driverVersion "Mesa 25.1.3-devel"; the bundled
        // driver's label is 26.3.0.
        assertEquals(mapOf("Bundled" to "26.3.0", "Mesa_Turnip-25.1-1" to "25.1.3"), OpenGLDriverManager(context).versionLabels(null))
        val manager = ContentsManager(context).apply { syncContents() }
        // The listed profile name is the id without its trailing -1.
        assertEquals(listOf("Mesa_Turnip-25.1"), manager.getInstalledProfiles(ContentProfile.ContentType.CONTENT_TYPE_FREEDRENO).map { it.verName })
        // The zip held libGL.so.1, but the installed folder also has libGL.so.
        assertTrue(File(OpenGLDriverManager(context).resolve("freedreno", result.id), "libGL.so").isFile)
        // The bundled driver comes from the app's own archive, with libGL's aliases beside it.
        assertEquals(File(context.filesDir, "opengl-bundled-v1/freedreno"), OpenGLDriverManager(context).resolve("freedreno", "Bundled"))
        assertTrue(File(context.filesDir, "opengl-bundled-v1/freedreno/libGL.so").isFile)
    }

    @Test
    fun twoDriversWithTheSameMesaVersionAreToldApartByTheirIds() {
        val other = freedrenoMeta.replace("Mesa Turnip", "Other")
        listOf(freedrenoMeta, other).forEach {
            DriverPackageInstaller.install(context, zip("meta.json" to it.toByteArray(), "libGL.so.1" to elf("libgallium-25.1.so"), "libgallium-25.1.so" to elf()))
        }
        // Both drivers have label 25.1.3, so the second one gets its id in parentheses; values
        // come in the order the drivers were installed.
        assertEquals(listOf("26.3.0", "25.1.3", "25.1.3 (Other-25.1-1)"), OpenGLDriverManager(context).versionLabels(null).values.toList())
    }

    @Test
    fun aFreedrenoZipWhoseLibGLNeedsNoGalliumIsRefused() {
        // This libGL names no needed library, so the package is refused and versions() lists only
        // the bundled driver.
        val zip = zip("meta.json" to freedrenoMeta.toByteArray(), "libGL.so.1" to elf(), "libgallium-25.1.so" to elf())
        assertThrows(IOException::class.java) { DriverPackageInstaller.install(context, zip) }
        assertEquals(listOf("Bundled"), OpenGLDriverManager(context).versions())
    }

    @Test
    fun aVulkanDriverZipGoesToAdrenotools() {
        // No type field is given, so the package is not treated as freedreno. The name "Turnip
        // 27.0.0" becomes the folder turnip27.0.0.
        val meta = """{"name":"Turnip 27.0.0","libraryName":"vulkan.ad07xx.so"}"""
        val result = DriverPackageInstaller.install(context, zip("meta.json" to meta.toByteArray(), "vulkan.ad07xx.so" to elf()))
        assertFalse(result.freedreno)
        assertTrue(File(context.filesDir, "contents/adrenotools/turnip27.0.0/vulkan.ad07xx.so").isFile)
        // A meta.json whose named library is missing from the zip is refused.
        assertThrows(IOException::class.java) { DriverPackageInstaller.install(context, zip("meta.json" to meta.toByteArray())) }
    }

    private fun zip(vararg entries: Pair<String, ByteArray>): Uri {
        val file = File.createTempFile("driver", ".zip")
        // Entries are written in the given order, and closing the stream finishes the archive
        // before the Uri is returned.
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) }
        }
        return Uri.fromFile(file)
    }

    /** A minimal ARM64 shared object whose dynamic section names [needed]. */
    private fun elf(vararg needed: String): ByteArray {
        // Each name is preceded by a zero byte and one more zero ends the table. One name,
        // "libgallium-25.1.so" (18 characters), gives 20 bytes; no names gives a single zero byte.
        val strings = needed.joinToString("") { "\u0000$it" }.toByteArray() + 0
        // 240 bytes of fixed layout come before the string table, so one name gives a 260-byte
        // buffer.
        val b = ByteBuffer.allocate(240 + strings.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(0, 0x464c457f).put(4, 2).put(5, 1).putShort(16, 3).putShort(18, 183)
        b.putLong(32, 64).putShort(54, 56).putShort(56, 2)
        b.putInt(64, 1).putLong(64 + 8, 0).putLong(64 + 16, 0).putLong(64 + 32, b.capacity().toLong())
        b.putInt(120, 2).putLong(120 + 8, 176).putLong(120 + 32, 64)
        // Byte 0 of the table is the leading zero, so the first name starts at 1. Each next name
        // starts length + 1 further on: "a.so" then "b.so" get 1 and 6.
        var offset = 1L
        // Each named entry takes 16 bytes from offset 176: a long of 1, then the name's offset in
        // the table.
        needed.forEachIndexed { i, name -> b.putLong(176 + 16 * i, 1).putLong(184 + 16 * i, offset); offset += name.length + 1 }
        // A closing entry follows the named ones, holding 5 and then 240, the offset where the
        // table is written. With no names it sits at 176, and with one name at 192.
        b.putLong(176 + 16 * needed.size, 5).putLong(184 + 16 * needed.size, 240)
        b.position(240)
        b.put(strings)
        // Returns the whole backing array, the layout and table together.
        return b.array()
    }
}
