/*
 * Helpers for store data: a hex SHA-256 digest, a save that writes a temporary file and then
 * renames it, and a path resolver confined to a root.
 */
package com.caltania.cmod.stores

import java.io.File
import java.io.IOException
import java.security.MessageDigest

fun storeHash(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

fun atomicStoreFile(file: File, content: String) {
    file.parentFile?.mkdirs()
    val temporary = File(file.parentFile, "${file.name}.pending")
    temporary.writeText(content)
    // A failed rename throws IllegalStateException and leaves the .pending file in place.
    if (!temporary.renameTo(file)) error("Could not save store data")
}

// Resolves a relative game file path under root, rejecting absolute paths, drive letters, traversal and null bytes.
@Throws(IOException::class)
fun safeStorePath(root: File, path: String): File {
    val clean = path.replace('\\', '/')
    require(clean.isNotBlank() && !clean.startsWith('/') && !Regex("^[A-Za-z]:").containsMatchIn(clean) &&
        clean.split('/').none { it == ".." || it.isEmpty() } && '\u0000' !in clean) { "Unsafe game file path" }
    val file = File(root, clean).canonicalFile
    // Both paths are canonical, and Path.startsWith compares whole name elements, so a root of
    // /data/g rejects /data/game2.
    require(file.toPath().startsWith(root.canonicalFile.toPath())) { "Game file escaped the installation directory" }
    return file
}
