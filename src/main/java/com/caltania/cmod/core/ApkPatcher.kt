package com.caltania.cmod.core

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.tukaani.xz.XZInputStream

/**
 * Rebuilds a new APK from an installed APK plus a patch.
 *
 * A patch is 92 bytes of header, 17 bytes for each operation, and an XZ
 * payload. Operations either copy bytes from the installed APK or read bytes
 * stored in the payload. The header also gives the old and new APK sizes and
 * SHA-256 values, so both files can be checked before and after the copy.
 */
object ApkPatcher {

    /**
     * 4 magic + 2 version + 2 unused + 8 old size + 32 old SHA-256 + 8 new size + 32 new SHA-256 +
     * 4 op count = 92 bytes, little-endian.
     */
    private const val HEADER_SIZE = 92
    /**
     * 1 type byte, then two little-endian 8-byte fields.
     */
    private const val OP_SIZE = 17

    private const val COPY = 1
    private const val LITERAL = 2

    private val MAGIC = byteArrayOf('B'.code.toByte(), 'L'.code.toByte(), 'D'.code.toByte(), 'P'.code.toByte())

    /** The fixed-size part of a patch. */
    class Header(val oldSize: Long, val oldSha256: String, val newSize: Long, val newSha256: String, val opCount: Int)

    /**
     * Reads and validates the fixed-size header of a patch.
     */
    fun readHeader(input: java.io.InputStream): Header {
        val b = ByteBuffer.wrap(readFully(input, HEADER_SIZE)).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4).also { b.get(it) }
        if (!magic.contentEquals(MAGIC)) throw IOException("not a BLDP patch")
        val version = b.short.toInt()
        if (version != 1) throw IOException("BLDP version $version is not supported")

        b.short  // skipped
        val oldSize = b.long
        val oldSha = ByteArray(32).also { b.get(it) }
        val newSize = b.long
        val newSha = ByteArray(32).also { b.get(it) }
        val opCount = b.int

        if (oldSize < 0 || newSize <= 0) throw IOException("bad APK size")
        // The cap bounds the op table buffer to at most 1,000,000 × 17 = 17,000,000 bytes, so
        // opCount * OP_SIZE never overflows Int.
        if (opCount < 0 || opCount > 1_000_000) throw IOException("bad op count")
        return Header(oldSize, oldSha.hex(), newSize, newSha.hex(), opCount)
    }

    /**
     * Checks [old] against the patch header, follows the listed operations to
     * write [out], and then verifies the size and SHA-256 from the header.
     * On any failure [out] is deleted and false is returned.
     */
    fun apply(
        old: File, patch: File, out: File, interrupt: AtomicBoolean,
        onError: (String) -> Unit = {}, onProgress: (written: Long, total: Long) -> Unit
    ): Boolean {
        try {
            BufferedInputStream(FileInputStream(patch), 65536).use { input ->
                val h = readHeader(input)
                // Check the installed APK before creating the new file.
                if (old.length() != h.oldSize) {
                    throw IOException("installed APK is not the one this patch was made from")
                }
                if (sha256(old) != h.oldSha256) {
                    throw IOException("installed APK checksum does not match patch")
                }

                // Read every operation first; the XZ payload follows them.
                val ops = ByteBuffer.wrap(readFully(input, h.opCount * OP_SIZE)).order(ByteOrder.LITTLE_ENDIAN)

                // Literal ops draw from this stream strictly in op order.
                val payload = XZInputStream(input, 65536)
                val digest = MessageDigest.getInstance("SHA-256")
                val copy = ByteArray(1 shl 20)
                var written = 0L
                var lastReport = 0L
                val interval = 8L shl 20
                RandomAccessFile(old, "r").use { oldFile ->
                    FileOutputStream(out).use { writer ->
                        repeat(h.opCount) {
                            val type = ops.get().toInt()
                            val srcOffset = ops.long
                            val length = ops.long
                            // A literal op stores its length in the first field.
                            var remaining = when (type) {
                                COPY -> {
                                    // Each copy seeks, so copies may read the installed APK in any
                                    // order.
                                    oldFile.seek(srcOffset)
                                    length
                                }
                                LITERAL -> srcOffset
                                else -> throw IOException("unknown op $type")
                            }
                            // Compared by subtraction so a huge length cannot overflow; with
                            // newSize 100 and written 90, a length of 20 fails since 90 > 80.
                            if (remaining < 0 || written > h.newSize - remaining) throw IOException("patch operation exceeds output")
                            // Same form for the source range: offset plus length must stay within
                            // oldSize.
                            if (type == COPY && (srcOffset < 0 || srcOffset > h.oldSize - remaining))
                                throw IOException("copy exceeds installed APK")
                            while (remaining > 0) {
                                // Cancellation is seen between chunks of at most 1 MiB.
                                if (interrupt.get()) throw IOException("cancelled")
                                val chunk = minOf(remaining, copy.size.toLong()).toInt()
                                if (type == COPY) oldFile.readFully(copy, 0, chunk) else readFully(payload, copy, chunk)
                                writer.write(copy, 0, chunk)
                                digest.update(copy, 0, chunk)
                                written += chunk
                                remaining -= chunk
                                // Progress is reported about every 8 MiB; the final count is
                                // reported on success.
                                if (written - lastReport >= interval) {
                                    lastReport = written
                                    onProgress(written, h.newSize)
                                }
                            }
                        }
                    }
                }

                // All literal bytes must have been consumed by the operations.
                if (payload.read() != -1) throw IOException("unused literal bytes")
                val outHash = digest.digest().hex()
                // The digest covers exactly the written bytes, so size and hash together confirm
                // the rebuilt APK.
                if (written != h.newSize || outHash != h.newSha256) {
                    onError("rebuilt ${written} bytes, sha256 $outHash; patch names ${h.newSize} bytes, ${h.newSha256}")
                    out.delete()
                    return false
                }
                onProgress(written, h.newSize)
                return true
            }
        } catch (e: Exception) {
            // Falls through to delete the partial output.
            onError(e.toString())
        }

        out.delete(); return false
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    private fun readFully(input: java.io.InputStream, n: Int): ByteArray =
        ByteArray(n).also { readFully(input, it, n) }

    private fun readFully(input: java.io.InputStream, buf: ByteArray, n: Int) {
        var got = 0
        while (got < n) {
            // read may return fewer bytes than asked, so loop until n are filled.
            val r = input.read(buf, got, n - got)
            if (r < 0) throw java.io.EOFException("patch is truncated")
            got += r
        }
    }

    /**
     * Lowercase two-digit hex, the same form for header hashes and computed hashes, so the strings
     * compare directly.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
