package com.caltania.cmod.components.offline

import java.io.File
import java.nio.file.Files

/** File helpers for placing components into a Wine prefix without running Wine. */
object OfflineTools {
    /** Deletes a file or a whole folder; symlinks are removed, never followed. */
    fun deleteTree(file: File) {
        if (file.isDirectory && !Files.isSymbolicLink(file.toPath())) file.listFiles()?.forEach(::deleteTree)
        file.delete()
    }

    /** Every regular file under [tree], symlinks skipped. */
    fun walkFiles(tree: File): List<File> =
        tree.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }
            .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }.toList()
}
