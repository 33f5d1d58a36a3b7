/*
 * Pairs an id with a drawable icon resource and a string label resource.
 */
package com.caltania.cmod.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal data class Section(val id: Int, @param:DrawableRes val icon: Int, @param:StringRes val label: Int)
