package com.caltania.cmod.feature.stores.steam.ludashisteam

/**
 * Observer for client-state transitions and client messages.
 */
interface LudashiSteamStateObserver {
    /** New connection state. */
    fun onStateChanged(state: Int)

    /** Client message with its result code and body. */
    fun onClientMessage(emsg: Int, eresult: Int, body: ByteArray)
}
