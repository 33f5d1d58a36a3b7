/*
 * Key function that ignores its argument and always returns null.
 */
package com.caltania.cmod.gog

internal object GogListNullKey : Function1<Any?, Any?> { override fun invoke(value: Any?): Any? = null }
