package com.caltania.cmod.steam

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CompletableFuture

/** One pending Steam Guard question; the login form shows [label] and answers through [submit]. */
class SteamGuardPrompt {
    var label by mutableStateOf("")
        private set
    private var pending: CompletableFuture<String>? = null

    /** A new question replaces any earlier one, which is cancelled. */
    @Synchronized
    fun request(label: String): CompletableFuture<String> {
        pending?.cancel(true)
        return CompletableFuture<String>().also {
            pending = it
            this.label = label
        }
    }

    @Synchronized
    fun submit(code: String) {
        val question = pending ?: return
        pending = null
        label = ""
        question.complete(code.trim())
    }

    @Synchronized
    fun cancel() {
        pending?.cancel(true)
        pending = null
        label = ""
    }
}
