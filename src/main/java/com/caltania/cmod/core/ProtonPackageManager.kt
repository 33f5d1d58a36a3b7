package com.caltania.cmod.core

import android.content.Context
import com.caltania.cmod.xenvironment.ImageFs
import java.io.File

/**
 * The installed Proton runtimes: the proton-* folders under the image's opt, named by their
 * identifier (the same folders the container editor offers as runtimes).
 */
object ProtonPackageManager {
    // One plain folder name, so an identifier never leads outside opt.
    fun isKnownPackage(identifier: String): Boolean = identifier.matches(Regex("proton-[A-Za-z0-9._-]+"))

    fun getInstallDir(context: Context, identifier: String): File = File(ImageFs.find(context).rootDir, "opt/$identifier")

    fun getInstalledIdentifiers(context: Context): List<String> =
        File(ImageFs.find(context).rootDir, "opt").listFiles { f -> f.isDirectory && isKnownPackage(f.name) }
            ?.map { it.name }?.sorted() ?: emptyList()

    fun deletePackage(context: Context, identifier: String) {
        require(isKnownPackage(identifier)) { "Unknown Proton package" }
        FileUtils.delete(getInstallDir(context, identifier))
    }
}
