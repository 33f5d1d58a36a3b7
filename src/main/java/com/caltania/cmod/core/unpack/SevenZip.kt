package com.caltania.cmod.core.unpack

import android.content.Context
import java.io.File

/**
 * Central reference to the lib7zz.so binary, which is run as a subprocess.
 */
object SevenZip {

    /** Get the lib7zz binary file */
    fun binary(context: Context): File =
        File(context.applicationInfo.nativeLibraryDir, "lib7zz.so")

    /** Check if the binary is available and executable */
    fun isAvailable(context: Context): Boolean =
        binary(context).canExecute()

    /**
     * Create a ProcessBuilder for the binary with LD_LIBRARY_PATH and TMPDIR set.
     */
    fun newProcess(context: Context, vararg args: String): ProcessBuilder =
        ProcessBuilder(binary(context).path, *args).also { pb ->
            pb.environment()["LD_LIBRARY_PATH"] = context.applicationInfo.nativeLibraryDir
            // Points temporary files at the app cache directory, which the app can always write,
            // instead of the process's default temp location.
            pb.environment()["TMPDIR"] = context.cacheDir.path
        }
}
