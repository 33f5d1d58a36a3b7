/*
 * Sets the activity as this view tree's lifecycle, ViewModel-store and saved-state owner, which a
 * ComposeView placed outside setContent needs to compose.
 */
package com.caltania.cmod.ui

import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

fun View.bindOverlayOwners(activity: ComponentActivity) {
    setViewTreeLifecycleOwner(activity)
    setViewTreeViewModelStoreOwner(activity)
    setViewTreeSavedStateRegistryOwner(activity)
}
