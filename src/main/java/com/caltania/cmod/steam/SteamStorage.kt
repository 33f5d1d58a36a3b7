/*
 * Works out where downloaded game files live and keeps that choice in the "steam-settings"
 * preferences. A configured root, or a default under filesDir, supplies the base for each new
 * download. download records that base per app under "pending-root-<id>" so a resumed download
 * returns to the same folder. record stamps the final path into the app-info JSON, which directory
 * and installationRoot later read back. removePending deletes a paused download's folder only
 * after several ownership and path checks pass.
 */
package com.caltania.cmod.steam

import android.content.Context

import java.io.File
import java.util.Comparator

import org.json.JSONObject

object SteamStorage {
    /**
     * The stored path is returned without checking that it still exists; with nothing stored, the
     * private filesDir default is used.
     */
    fun root(context: Context): File =
        context.getSharedPreferences("steam-settings", 0).getString("download-root", null)?.let(::File)
            ?: File(context.filesDir, "steam-library/common")

    @Throws(java.io.IOException::class)
    fun setRoot(context: Context, directory: File?) {
        // Changing the root is refused while SteamSession reports a download or a running game.
        if (SteamSession.downloading || SteamSession.gameActive)
            throw IllegalStateException("Pause downloads and close games first")
        // Null clears the setting, so root falls back to the filesDir default.
        if (directory == null) {
            context.getSharedPreferences("steam-settings", 0).edit().remove("download-root").apply()
            return
        }
        require(directory.isAbsolute) { "Choose an absolute filesystem path" }
        // Canonicalising resolves ".." and symlinks, so the saved path is the real location.
        val base = directory.canonicalFile
        val root = File(base, "LudashiSteam")
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        check(root.mkdirs() || root.isDirectory) { "Cannot create Steam library" }
        // A temp file is written and deleted to prove the folder is writable; any IOException
        // propagates before the new root is saved.
        val probe = java.io.File.createTempFile(".ludashi-write-", ".tmp", root)
        try { probe.writeText("Steam library"); }
        finally { probe.delete() }
        context.getSharedPreferences("steam-settings", 0).edit()
            .putString("download-root", root.path).apply()
    }

    /**
     * Links a folder chosen in the system picker: a tree of the primary external storage becomes
     * its filesystem path and goes through setRoot. False when the folder has no such path or
     * cannot be used.
     */
    suspend fun pickRoot(context: Context, uri: android.net.Uri): Boolean = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        runCatching {
            val document = android.provider.DocumentsContract.getTreeDocumentId(uri)
            // Only trees on the primary volume pass, e.g. document id "primary:Games" becomes
            // <external storage>/Games; any other authority or volume fails this check, which
            // runCatching turns into false.
            check(uri.authority == "com.android.externalstorage.documents" && document.startsWith("primary:"))
            setRoot(context, File(android.os.Environment.getExternalStorageDirectory(), document.removePrefix("primary:")))
        }.isSuccess
    }

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    fun download(context: Context, id: Int, name: String): File {
        val preferences = context.getSharedPreferences("steam-settings", 0)
        val installed = File(context.filesDir, "steam-library/$id.json")
        // An installed app, with its record JSON present, returns its recorded folder without
        // touching the pending keys.
        if (installed.isFile) return directory(context, JSONObject(installed.readText()))
        val legacy = File(context.filesDir, "steam-library/common/$name")
        val pendingKey = "pending-root-$id"
        // The base is fixed on the first call and reused afterwards, so changing the root later
        // does not move a paused download; commit writes it synchronously before any folder is
        // created.
        val base = preferences.getString(pendingKey, null)?.let(::File) ?: run {
            // An existing legacy folder keeps its location; otherwise the configured root is used.
            val inferred = (if (legacy.isDirectory) legacy.parentFile!! else root(context)).canonicalFile
            preferences.edit().putString(pendingKey, inferred.path).commit()
            inferred
        }
        preferences.edit().putString("pending-name-$id", name).apply()
        val folder = File(base, name).canonicalFile
        // The name must resolve to a direct child of base: "../x" or "a/b" gives a different
        // parent and throws IllegalArgumentException.
        require(folder.parentFile == base.canonicalFile)
        check(folder.mkdirs() || folder.isDirectory)
        return folder
    }

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    fun record(info: JSONObject, dir: File, branch: String = "public", language: String = "english"): JSONObject =
        JSONObject(info.toString())
            .put("ludashiInstallPath", dir.canonicalPath)
            .put("ludashiInstallRoot", dir.canonicalFile.parent)
            .put("ludashiInstallBranch", branch)
            .put("ludashiInstallLanguage", language)

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    fun directory(context: Context, info: JSONObject): File =
        info.optString("ludashiInstallPath").takeIf(String::isNotBlank)?.let { File(it).canonicalFile }
            ?: File(context.filesDir, "steam-library/common/${SteamCatalog.installName(info)}").canonicalFile

    @Throws(java.io.IOException::class)
    fun installationRoot(context: Context, info: JSONObject): File =
        info.optString("ludashiInstallRoot").takeIf(String::isNotBlank)?.let { File(it).canonicalFile }
            ?: File(context.filesDir, "steam-library/common").canonicalFile

    fun removePending(context: Context, id: Int, name: String) {
        // Deletes a paused download's folder; installed games and folders used by installed games are protected.
        if (id <= 0 || name.isBlank()) throw IllegalStateException("Invalid paused Steam download")
        if (File(context.filesDir, "steam-library/$id.json").isFile)
            throw IllegalStateException("Installed games cannot be deleted as a paused download")
        val preferences = context.getSharedPreferences("steam-settings", 0)
        // Without a recorded pending root nothing is deleted.
        val base = preferences.getString("pending-root-$id", null)?.let(::File)?.canonicalFile
            ?: throw IllegalStateException("No paused download directory recorded")
        val folder = File(base, name).canonicalFile
        // The folder must be a direct child of base; a name such as "." resolves to base itself
        // and is rejected.
        if (folder.parentFile != base || folder == base)
            throw IllegalStateException("Unsafe Steam download directory")
        // The raw path is checked because canonicalFile would already have followed the link.
        if (java.nio.file.Files.isSymbolicLink(File(base, name).toPath()))
            throw IllegalStateException("Unsafe download symlink")
        // Scans installed records (numeric-named .json files) for one resolving to this folder; a
        // record that fails to parse counts as not owning it.
        val owner = context.filesDir.resolve("steam-library").listFiles().orEmpty()
            .filter { it.isFile && it.extension == "json" && it.nameWithoutExtension.toIntOrNull() != null }
            .any { runCatching { directory(context, JSONObject(it.readText())) == folder }.getOrDefault(false) }
        if (owner) throw IllegalStateException("Another installed Steam game uses this directory")
        // Reverse ordering puts children before their parents, so each directory is already empty
        // when it is deleted.
        if (folder.exists()) java.nio.file.Files.walk(folder.toPath()).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach(java.nio.file.Files::delete)
        }
        // The pending keys are cleared only after the deletion has succeeded.
        preferences.edit().remove("pending-root-$id").remove("pending-name-$id").apply()
    }

}
