/*
 * Measures a container directory's disk usage in one tree walk. It sums regular file sizes into a
 * total, and also into separate buckets for the Wine drive_c subtree and the .cache subtree.
 * Results are cached per absolute path for 30 seconds in a concurrent map. Files that cannot be
 * read are skipped, and a failed walk keeps its partial counts.
 */
package com.caltania.cmod.ui.containers

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

internal object ContainerStorageUsage {
    private const val CACHE_MAX_ENTRIES = 128
    /**
     * Thirty seconds in nanoseconds, so it compares directly with differences of System.nanoTime
     * values.
     */
    private const val CACHE_TTL_NANOS = 30L * 1_000_000_000L

    private data class Cached(
        val measuredAt: Long,
        val usage: StorageUsage,
    )

    private val cache = ConcurrentHashMap<String, Cached>()

    fun measure(root: File): StorageUsage {
        val key = root.absolutePath
        val now = System.nanoTime()
        /**
         * A result measured 10 s ago is returned without walking, while one measured 31 s ago is
         * measured again.
         */
        cache[key]?.let { cached ->
            if (now - cached.measuredAt < CACHE_TTL_NANOS) {
                return cached.usage
            }
        }

        val startPath = root.toPath()
        /**
         * A missing root, a plain file or a symlinked root returns all zeros, and that result is
         * not cached.
         */
        if (!root.isDirectory || Files.isSymbolicLink(startPath)) {
            return StorageUsage(0L, 0L, 0L)
        }

        val driveRoot = startPath.resolve(".wine/drive_c")
        val cacheRoot = startPath.resolve(".cache")
        /**
         * Single-element arrays let the anonymous visitor update the counters.
         */
        val driveBytes = LongArray(1)
        val cacheBytes = LongArray(1)
        val totalBytes = LongArray(1)

        try {
            Files.walkFileTree(
                startPath,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(
                        file: Path,
                        attrs: BasicFileAttributes,
                    ): FileVisitResult {
                        // Symlinks are not followed, so they are not reported as regular files and
                        // add no bytes.
                        if (attrs.isRegularFile) {
                            val size = attrs.size()
                            totalBytes[0] += size
                            when {
                                // Files outside both subtrees count only toward the total.
                                file.startsWith(driveRoot) -> driveBytes[0] += size
                                file.startsWith(cacheRoot) -> cacheBytes[0] += size
                            }
                        }
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFileFailed(
                        file: Path,
                        error: IOException,
                    ): FileVisitResult = FileVisitResult.CONTINUE
                },
            )
        } catch (e: IOException) {
            // Keep whatever was counted before the walk failed.
        }

        val usage = StorageUsage(driveBytes[0], cacheBytes[0], totalBytes[0])
        /**
         * The map is cleared only once it exceeds 128 entries, so it can hold 129 before the
         * reset.
         */
        if (cache.size > CACHE_MAX_ENTRIES) cache.clear()
        cache[key] = Cached(now, usage)
        return usage
    }
}
