package com.caltania.cmod.feature.stores.steam.ludashisteam

import java.util.concurrent.CompletableFuture

/**
 * Each method returns a future that the implementation completes when the user responds, so the
 * login flow can wait on the answer.
 */
interface LudashiAuthenticator {
    /** Called when Steam needs a code sent to the user's email. */
    fun getEmailCode(email: String?, previousCodeWasIncorrect: Boolean): CompletableFuture<String>

    /** Called when Steam needs a device code. */
    fun getDeviceCode(previousCodeWasIncorrect: Boolean): CompletableFuture<String>

    /** Called when user needs to accept login in Steam mobile app. 
     * Implementation should wait for user confirmation. */
    fun acceptDeviceConfirmation(): CompletableFuture<Boolean>
}
