package com.caltania.cmod.core

import android.content.Context
import android.os.Environment
import androidx.preference.PreferenceManager
import com.caltania.cmod.container.Shortcut
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Save backups of one shortcut: zip files under Caltania/Saves/<shortcut name>, holding its save
 * folders (Shortcut.loadSaveRoots) relative to drive_c, or the whole Wine profile when no
 * per-game folder is found. Restoring unpacks the latest one back into drive_c.
 */
object GameSaveManager {
    /** A written backup: the zip, how many files it holds and whether the whole profile went in. */
    class Backup(val file: File, val fileCount: Int, val wholeProfile: Boolean)

    /** The Settings switch "Game saves for all shortcuts". */
    fun isGlobalAutoBackupEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("game_saves_all_shortcuts", false)

    fun isAutoBackupEnabled(shortcut: Shortcut): Boolean = shortcut.getExtra("autoBackupSaves") == "1"

    fun setAutoBackupEnabled(shortcut: Shortcut, enabled: Boolean) {
        shortcut.putExtra("autoBackupSaves", if (enabled) "1" else null)
        shortcut.saveData()
    }

    fun backupDir(shortcut: Shortcut): File =
        File(Environment.getExternalStorageDirectory(), "Caltania/Saves/${shortcut.name}")

    fun getLatestBackup(shortcut: Shortcut): File? =
        backupDir(shortcut).listFiles { file -> file.isFile && file.name.endsWith(".zip") }?.maxByOrNull { it.lastModified() }

    /** Null when no backup could be written. */
    fun backup(shortcut: Shortcut): Backup? = runCatching { write(shortcut) }.getOrNull()

    fun restoreLatest(shortcut: Shortcut): Boolean = runCatching { restore(shortcut) }.isSuccess

    /** Writes a new backup zip; throws with the reason when it can't. */
    fun write(shortcut: Shortcut): Backup {
        val driveC = File(shortcut.container.rootDir, ".wine/drive_c")
        val roots = shortcut.loadSaveRoots().map(::File)
        val wholeProfile = roots.isEmpty()
        val sources = if (wholeProfile) listOf(File(driveC, "users/xuser")) else roots
        val files = sources.flatMap { root -> root.walkTopDown().filter { it.isFile }.toList() }
        if (files.isEmpty()) throw IOException("No save files found")
        val dir = backupDir(shortcut)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create ${dir.path}")
        val zip = File(dir, SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".zip")
        try {
            ZipOutputStream(zip.outputStream()).use { out ->
                for (file in files) {
                    out.putNextEntry(ZipEntry(file.relativeTo(driveC).invariantSeparatorsPath))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        } catch (e: Exception) {
            zip.delete()
            throw e
        }
        return Backup(zip, files.size, wholeProfile)
    }

    /** Unpacks the latest backup into drive_c and returns how many files it put back. */
    fun restore(shortcut: Shortcut): Int {
        val zip = getLatestBackup(shortcut) ?: throw IOException("No backup found")
        val driveC = File(shortcut.container.rootDir, ".wine/drive_c").canonicalFile
        var count = 0
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val target = File(driveC, entry.name).canonicalFile
                if (!target.path.startsWith(driveC.path + File.separator)) throw IOException("Bad entry ${entry.name}")
                if (entry.isDirectory) continue
                target.parentFile?.mkdirs()
                target.outputStream().use { input.copyTo(it) }
                count++
            }
        }
        return count
    }
}
