package com.caltania.cmod.components

import android.util.Log
import com.caltania.cmod.core.ContainerSessionGate
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request

/** Simple HTTP GET helpers for component payloads. */
object ComponentDownloads {
    private val transfers = AtomicInteger()
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** True while any file download is in progress. */
    val busy: Boolean get() = transfers.get() > 0

    /** Download [url] as text; null on any failure. */
    fun downloadString(url: String): String? = runCatching {
        // A failed require throws inside runCatching, so a non-HTTPS URL simply yields null.
        require(url.startsWith("https://"))
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            resp.body?.string()
        }
    }.getOrNull()

    /**
     * Stream [url] to [target], reporting progress [0,1]. Returns true on success.
     */
    fun downloadFile(url: String, target: File, progress: (Float) -> Unit): Boolean {
        // A refused transfer returns before the counter and the finally block, so transferred() is
        // not called.
        if (!ContainerSessionGate.transfer()) return false
        transfers.incrementAndGet()
        try {
            require(url.startsWith("https://"))
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val body = resp.body ?: error("Empty response")
                target.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    FileOutputStream(target).use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var n: Int
                        while (input.read(buf).also { n = it } != -1) {
                            out.write(buf, 0, n); done += n
                            // With an unknown length (-1), no intermediate progress is reported;
                            // for example, 32768 of 65536 bytes reports 0.5.
                            if (body.contentLength() > 0) progress(done.toFloat() / body.contentLength())
                        }
                        // A stream that ends short of the declared length counts as a failure, so
                        // the catch below deletes the partial file.
                        if (body.contentLength() >= 0 && done != body.contentLength()) {
                            error("Incomplete download")
                        }
                    }
                }
            }
            progress(1f)
            return true
        } catch (e: Exception) {
            // Any failure removes the target, so a truncated file is not left behind.
            target.delete()
            Log.w("ComponentDownloads", "Download failed", e)
            return false
        } finally {
            transfers.decrementAndGet()
            ContainerSessionGate.transferred()
        }
    }
}
