/*
 * Totals disk usage per storage target by walking directory trees, and empties a tree while
 * sparing protected paths. measure canonicalises roots and targets, walks each outermost root
 * once, and credits every regular file to the nearest enclosing target through a stack that is
 * pushed and popped per directory. A set of file keys shared across all roots stops hard-linked
 * files being counted twice. Both walks call the caller's check callback as they go, so a throw
 * from it can stop the work.
 */
package com.caltania.cmod.storage

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.ArrayDeque

object StorageScanner {
    /**
     * Targets that are symbolic links are dropped. Files outside every target go to a per-root
     * OTHER target titled with the root's name. Entries come back largest first and include only
     * targets that received at least one file.
     */
    fun measure(
        roots: List<File>,
        targets: List<StorageTarget>,
        check: () -> Unit = {},
    ): StorageSnapshot {
        val usableTargets = targets.filterNot { Files.isSymbolicLink(it.file.toPath()) }
        val targetByPath = usableTargets.associateBy { it.file.canonicalFile.toPath() }
        // Keep only the outermost roots so nested roots are not counted twice.
        val scannableRoots = roots
            .filter { it.exists() && !Files.isSymbolicLink(it.toPath()) }
            .map { it.canonicalFile.toPath() }
            .distinct()
            .sortedBy { it.nameCount }
            .fold(mutableListOf<Path>()) { accepted, root ->
                if (accepted.none { root.startsWith(it) }) accepted.add(root)
                // For example, with /a and /a/b, /a has fewer name parts and is accepted first,
                // then /a/b is dropped because it starts with /a.
                accepted
            }
        val bytesByTarget = mutableMapOf<StorageTarget, Long>()
        // Shared by all roots, so a hard link found under two roots is still counted once.
        val seenFiles = hashSetOf<Any>()
        var unreadable = 0
        scannableRoots.forEach { rootPath ->
            check()
            // The nearest target at or above the root seeds the stack, so files under an
            // untargeted root still go to an enclosing target.
            val fallbackTarget = generateSequence(rootPath) { it.parent }.firstNotNullOfOrNull { targetByPath[it] }
            val targetStack = ArrayDeque<StorageTarget>()
            if (fallbackTarget != null) targetStack.add(fallbackTarget)
            val fallback = StorageTarget(
                rootPath.toFile(),
                StorageCategory.OTHER,
                rootPath.fileName.toString(),
            )
            try {
                Files.walkFileTree(rootPath, object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                        check()
                        // A directory takes its own target, else its parent's, else the root
                        // fallback; postVisitDirectory pops it again, keeping the stack in step
                        // with the walk depth.
                        val target = targetByPath[dir] ?: targetStack.peekLast() ?: fallback
                        targetStack.addLast(target)
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        check()
                        if (attrs.isRegularFile) {
                            // Files sharing a file key (hard links) are counted once.
                            val key = attrs.fileKey()
                            // A null key means the file's identity is unknown, so such a file is
                            // always counted.
                            if (key == null || seenFiles.add(key)) {
                                val target = targetByPath[file] ?: targetStack.peekLast() ?: fallback
                                bytesByTarget[target] = (bytesByTarget[target] ?: 0L) + attrs.size()
                            }
                        }
                        return FileVisitResult.CONTINUE
                    }

                    override fun postVisitDirectory(dir: Path, error: IOException?): FileVisitResult {
                        if (error != null) unreadable += 1
                        targetStack.removeLast()
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFileFailed(file: Path, error: IOException): FileVisitResult {
                        check()
                        unreadable += 1
                        return FileVisitResult.CONTINUE
                    }
                })
            } catch (_: IOException) {
                // The walk itself failed, so the root counts as one unreadable item and the next
                // root is still scanned.
                unreadable += 1
            }
        }
        val entries = bytesByTarget.map { StorageEntry(it.key, it.value) }
            .sortedByDescending { it.bytes }
        return StorageSnapshot(entries, unreadable)
    }

    /**
     * Files are deleted first and each emptied directory afterwards in postVisitDirectory. A
     * directory listing error is rethrown, and a failed entry raises IOException through the
     * default visitFileFailed; either one halts the walk.
     */
    fun clear(root: File, protected: List<File> = emptyList(), check: () -> Unit = {}) {
        require(!Files.isSymbolicLink(root.toPath())) { "Unsafe cleanup directory" }
        val base = root.canonicalFile.toPath()
        if (!Files.exists(base)) return
        val safePaths = protected.map { it.canonicalFile.toPath() }
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                check()
                return if (safePaths.any { dir.startsWith(it) }) FileVisitResult.SKIP_SUBTREE
                else FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                check()
                if (safePaths.none { file.startsWith(it) }) Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, error: IOException?): FileVisitResult {
                if (error != null) throw error
                check()
                // Keep the base itself and any directory on the way to or inside a protected path.
                if (dir != base && safePaths.none { it.startsWith(dir) || dir.startsWith(it) }) Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }
}
