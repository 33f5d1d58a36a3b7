package com.caltania.cmod.core

import android.content.Context
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.contents.ContentProfile
import com.caltania.cmod.contents.ContentsManager

/** Keeps a runtime that a container starts with from being removed. */
object WineRuntimeGuard {
    // A container names its runtime in wineVersion.
    fun isInUse(context: Context, identifier: String): Boolean =
        ContainerManager(context).containers.any { it.wineVersion == identifier }

    fun canRemove(context: Context, profile: ContentProfile): Boolean =
        !isInUse(context, ContentsManager.getEntryName(profile))
}
