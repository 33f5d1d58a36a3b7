package com.caltania.cmod.components.offline

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Places files under a drive of the prefix. Windows paths are case-insensitive, so each segment
 * follows an existing entry of any case ("Windows/System32" lands in windows/system32).
 */
object PrefixPlacer {
    /** The target of [rel] under [drive]; null for an absolute path or one with "." or "..". */
    fun resolve(drive: File, rel: String): File? {
        val parts = rel.replace('\\', '/').split('/')
        if (rel.startsWith("/") || rel.startsWith("\\") || parts.any { it.isEmpty() || it == "." || it == ".." || it.contains(':') }) return null
        return parts.fold(drive) { dir, part ->
            File(dir, dir.list()?.firstOrNull { it.equals(part, ignoreCase = true) } ?: part)
        }
    }

    /** Copies [file] to its target, replacing a file or link there; false when it can't. */
    fun placeOne(file: File, drive: File, rel: String): Boolean = try {
        val dest = resolve(drive, rel) ?: error("unsafe path $rel")
        dest.parentFile?.mkdirs()
        Files.deleteIfExists(dest.toPath())
        Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
        true
    } catch (e: Exception) {
        false
    }
}
