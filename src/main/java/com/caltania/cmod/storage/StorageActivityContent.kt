/*
 * Wraps a StorageActivity so that invoking this object renders its Screen composable.
 */
package com.caltania.cmod.storage

import androidx.compose.runtime.Composable

internal class StorageActivityContent(private val activity: StorageActivity) {
  @Composable
  operator fun invoke() {
    activity.Screen()
  }
}
