package com.caltania.cmod.feature.stores.steam.ludashisteam

/**
 * Notified with each fresh QR challenge URL that Steam generates.
 */
fun interface LudashiQrCallback {
    /**
     * A fun interface, so callers can pass a lambda. Each call carries a newer challenge URL.
     */
    fun onQrChallengeUrl(url: String)
}
