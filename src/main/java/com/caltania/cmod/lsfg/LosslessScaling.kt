package com.caltania.cmod.lsfg

import android.content.Context
import android.net.Uri
import java.io.File

/** The Lossless Scaling frame-generation library imported by the user. */
object LosslessScaling {
    /** The imported Lossless.dll kept in the app's files, or null when none has been imported. */
    @JvmStatic
    fun resolveCacheFile(context: Context, internal: Boolean): File? =
        File(if (internal) context.filesDir else context.getExternalFilesDir(null), "lsfg/Lossless.dll").takeIf { it.isFile }

    /** 0 when an imported library is ready, 1 when none has been imported. */
    fun getStatus(context: Context, internal: Boolean): Int = if (resolveCacheFile(context, internal) != null) 0 else 1

    /**
     * Imports the Lossless.dll at uri into the app's files: 0 when done, 2 when it can't be read,
     * 3 when it is not a Windows PE library, 6 when the copy can't be written.
     */
    fun installFrom(context: Context, uri: Uri): Int {
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return 2
        if (machine(bytes) == null) return 3
        return runCatching { File(context.filesDir, "lsfg/Lossless.dll").apply { parentFile!!.mkdirs() }.writeBytes(bytes) }.fold({ 0 }, { 6 })
    }

    /** The imported library's PE machine type (0x8664 x64, 0x14c x86, 0xaa64 ARM64), or -1 when there is none. */
    fun getVariant(context: Context, internal: Boolean): Int = resolveCacheFile(context, internal)?.readBytes()?.let(::machine) ?: -1

    fun variantName(variant: Int): String = when (variant) {
        0x8664 -> "x64"
        0x14c -> "x86"
        0xaa64 -> "ARM64"
        else -> "unknown"
    }

    /** The machine field of a PE image ("MZ", then "PE\0\0" at the offset held at 0x3c), or null. */
    private fun machine(bytes: ByteArray): Int? {
        fun u16(at: Int) = (bytes[at].toInt() and 0xff) or ((bytes[at + 1].toInt() and 0xff) shl 8)
        if (bytes.size < 0x40 || u16(0) != 0x5a4d) return null
        val pe = u16(0x3c) or (u16(0x3e) shl 16)
        if (pe < 0 || pe > bytes.size - 6 || u16(pe) != 0x4550 || u16(pe + 2) != 0) return null
        return u16(pe + 4)
    }
}
