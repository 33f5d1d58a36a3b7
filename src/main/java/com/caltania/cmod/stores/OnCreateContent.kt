/*
 * A composable lambda that renders the activity's Screen for the given store.
 */
package com.caltania.cmod.stores

import androidx.compose.runtime.Composable

internal class OnCreateContent(
  private val activity: StoreActivity,
  private val store: LudashiStore
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    activity.Screen(store = store)
  }
}
