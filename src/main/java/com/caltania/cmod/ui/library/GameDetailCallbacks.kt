package com.caltania.cmod.ui.library

/**
 * Actions offered by the game detail page.
 */
interface GameDetailCallbacks {
    /**
     * Receives the requested favorite state rather than a toggle.
     */
    fun onFavorite(favorite: Boolean)

    fun onPlay()

    fun onOpenContainer()

    fun onSaves()

    fun onConfigure()

    fun onRemove()

    fun onHome()
}
