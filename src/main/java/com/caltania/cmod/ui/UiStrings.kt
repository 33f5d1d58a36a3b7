/*
 * Resolves string resources in the locales picked in the app through AppCompatDelegate, or in the
 * system locales when none are picked. install must run before get, which builds one configuration
 * context lazily and caches it. install with a new context, or invalidate, drops that cache so the
 * next lookup rebuilds it.
 */
package com.caltania.cmod.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList

import androidx.appcompat.app.AppCompatDelegate

import kotlin.jvm.JvmStatic

object UiStrings {
    @Volatile
    private var context: Context? = null

    @Volatile
    private var activityInstalled: Boolean = false

    @Volatile
    private var localized: Context? = null

    @JvmStatic
    fun install(app: Context) {
        val applicationContext = app.applicationContext
        // Lock-free fast path for repeat calls. For example, install(application) followed by
        // install(activity) still enters the lock once, so that the Activity is recorded.
        if (context == applicationContext && (activityInstalled || app !is Activity)) {
            return
        }
        synchronized(this) {
            if (context != applicationContext) {
                activityInstalled = false
            }
            context = applicationContext
            if (app is Activity) {
                activityInstalled = true
            }
            localized = null
        }
    }

    @JvmStatic
    fun invalidate() {
        localized = null
    }

    @JvmStatic
    fun get(id: Int, vararg args: Any?): String {
        val base = context ?: error("UiStrings.install() was not called")
        // Lazily build a context using the app-selected locales, falling back to the system ones
        val appContext = localized ?: synchronized(this) {
            localized ?: run {
                val systemLocales = Resources.getSystem().configuration.locales
                val appLocales = AppCompatDelegate.getApplicationLocales()
                val config = Configuration(base.resources.configuration).apply {
                    setLocales(if (appLocales.isEmpty) systemLocales else LocaleList.forLanguageTags(appLocales.toLanguageTags()))
                }
                base.createConfigurationContext(config).also { localized = it }
            }
        }
        // With no args the string comes back as stored, so format specifiers in it stay literal.
        return if (args.isEmpty()) appContext.getString(id) else appContext.getString(id, *args)
    }
}
