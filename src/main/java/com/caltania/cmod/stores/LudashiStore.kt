package com.caltania.cmod.stores

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

enum class LudashiStore(val id: String, val title: String, val icon: Int, val bit: Int) {
    ITCH("itch", "itch.io", R.drawable.ic_itch, 8);

    /** Label of the sign-in by API key, the store's manual sign-in. */
    val manualAuthLabel: String? get() = uiStr(R.string.store_sign_in, title)

    /** The signed-in account's user name; blank when signed out. */
    fun loadSubtitle(context: Context): String = StoreVault.load(context, this)?.optString("username").orEmpty()

    fun enabled(context: Context): Boolean {
        // Read so that Compose observers recompose when the setting changes.
        LudashiStore.revision.intValue
        // A store with no saved setting counts as enabled.
        return context.getSharedPreferences("ludashi-stores", Context.MODE_PRIVATE)
            .getBoolean("$id-enabled", true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("ludashi-stores", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("$id-enabled", enabled)
            .apply()
        // When disabling, the session is cancelled before observers recompose. When enabling, it
        // is opened only after they are told.
        if (!enabled) StoreSessions.cancel(this)
        revision.intValue += 1
        if (enabled) StoreSessions.open(context, this)
    }

    companion object {
        private val revision = mutableIntStateOf(0)

        fun find(id: String?): LudashiStore? = entries.firstOrNull { it.id == id }

        fun fromPath(path: String): LudashiStore? = entries.firstOrNull {
            path.startsWith("${it.id}://")
        }
    }
}
