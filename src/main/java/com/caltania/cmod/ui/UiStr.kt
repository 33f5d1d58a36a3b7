package com.caltania.cmod.ui

import androidx.annotation.StringRes

/**
 * Shorthand for UiStrings.get; requires UiStrings.install() to have run first.
 */
fun uiStr(@StringRes id: Int, vararg args: Any?): String = UiStrings.get(id, *args)

/** The same lookup called on the id, as in `R.string.x.uiStr()`. */
@JvmName("uiStrOn")
fun @receiver:StringRes Int.uiStr(vararg args: Any?): String = UiStrings.get(this, *args)
