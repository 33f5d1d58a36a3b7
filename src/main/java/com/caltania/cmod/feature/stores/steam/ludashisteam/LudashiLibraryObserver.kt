package com.caltania.cmod.feature.stores.steam.ludashisteam

/**
 * Observer for when the user-viewable library changes.
 */
interface LudashiLibraryObserver {
    /**
     * Carries no data, so observers must read the library again themselves.
     */
    fun onLibraryChanged()
}
