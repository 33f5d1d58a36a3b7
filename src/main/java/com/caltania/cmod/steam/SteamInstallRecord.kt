package com.caltania.cmod.steam

import java.io.File
import org.json.JSONObject

/** filesDir/steam-library/<id>.json marks an app as installed and holds its install record. */
object SteamInstallRecord {
    fun directory(filesDir: File): File = File(filesDir, "steam-library").apply { mkdirs() }

    fun write(filesDir: File, id: Int, record: JSONObject) {
        val directory = directory(filesDir)
        val temporary = File(directory, "$id.json.tmp")
        temporary.writeText(record.toString())
        check(temporary.renameTo(File(directory, "$id.json"))) { "Cannot write the Steam install record" }
    }
}
