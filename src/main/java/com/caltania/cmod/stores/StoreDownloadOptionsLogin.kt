/*
 * Passes a completed store login from the download options to StoreSessions.
 */
package com.caltania.cmod.stores

import android.content.Context

internal suspend fun storeDownloadOptionsLogin(context: Context, store: LudashiStore) {
    StoreSessions.loginFinished(context, store)
}
