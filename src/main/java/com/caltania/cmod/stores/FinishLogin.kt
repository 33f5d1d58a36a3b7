/*
 * Reports a finished store login to StoreSessions using the application context.
 */
package com.caltania.cmod.stores

internal suspend fun finishLogin(activity: StoreActivity, store: LudashiStore) {
  StoreSessions.loginFinished(activity.applicationContext, store)
}
