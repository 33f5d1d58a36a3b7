package com.caltania.cmod.core.unpack

import android.content.Context
import java.io.File

/**
 * Runs libinnoextract as a subprocess to extract Inno Setup installers.
 */
object Innoextract {

    /** Check if innoextract binary is available */
    fun isAvailable(context: Context): Boolean =
        File(context.applicationInfo.nativeLibraryDir, "libinnoextract.so").canExecute()

    data class Result(val exitCode: Int)

    /**
     * Extract an Inno Setup installer into [destination]. Streams the merged
     * stdout/stderr output to [line]. [onProcess] is handed the running
     * [Process] so the caller can `destroy()` it on cancel.
     */
    fun extract(
        context: Context,
        source: File,
        destination: File,
        progress: (percent: Int) -> Unit,
        line: (String) -> Unit,
        onProcess: (Process) -> Unit = {},
    ): Result {
        destination.mkdirs()
        val bin = File(context.applicationInfo.nativeLibraryDir, "libinnoextract.so")
        val pb = ProcessBuilder(
            bin.path,
            "--silent",
            "--extract",
            "--output-dir", destination.path,
            source.path,
        ).redirectErrorStream(true)
        // Lets the binary load the shared libraries packaged beside it in the app's native library
        // directory.
        pb.environment()["LD_LIBRARY_PATH"] = context.applicationInfo.nativeLibraryDir
        val process = pb.start()
        // Handed over before the read loop blocks, so the caller can destroy the process
        // mid-extraction.
        onProcess(process)
        // Drain all output before waitFor so a full pipe cannot stall the child.
        process.inputStream.bufferedReader().useLines { seq -> seq.forEach(line) }
        return Result(process.waitFor())
    }
}
