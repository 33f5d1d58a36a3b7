/*
 * Single-method callback that receives a LudashiAuthResult; being a fun interface, callers can
 * pass a lambda.
 */
package com.caltania.cmod.feature.stores.steam.ludashisteam

fun interface LudashiAuthCallback {
    fun onAuthResult(result: LudashiAuthResult)
}
