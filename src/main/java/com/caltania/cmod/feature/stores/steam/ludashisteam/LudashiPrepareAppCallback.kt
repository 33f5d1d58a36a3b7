package com.caltania.cmod.feature.stores.steam.ludashisteam

interface LudashiPrepareAppCallback {
    /** Called with the result of preparing an app. */
    fun onPrepareResult(ok: Boolean, error: String?)
}
