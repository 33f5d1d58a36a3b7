package com.caltania.cmod.steam

import java.io.File

/**
 * The Goldberg Steam-API emulator is applied over a game's steam_api files, keeping each original
 * as `<name>.ludashi-original` and marking the folder with [MARKER].
 */
object SteamGoldberg {
    private const val MARKER = ".ludashi-goldberg"

    /** Puts every kept original back in place of the emulator's file. */
    fun restore(dir: File) {
        dir.walkTopDown().filter { it.isFile && it.name.endsWith(".ludashi-original") }.forEach {
            it.copyTo(File(it.parentFile, it.name.removeSuffix(".ludashi-original")), overwrite = true)
        }
    }

    /** Forgets that the emulator was applied, so it is set up again before the next Goldberg launch. */
    fun invalidate(dir: File) {
        File(dir, MARKER).delete()
    }
}
