package com.caltania.cmod.feature.stores.steam.ludashisteam

interface LudashiAuthCallback {
    /**
     * Gets the outcome of an authentication attempt as one LudashiAuthResult.
     */
    fun onAuthResult(result: LudashiAuthResult)
}
