/*
 * Bundles sign-in, library and download state into one immutable value; as a data class it gets
 * equals and copy, so one field can change while the rest are kept.
 */
package com.caltania.cmod.steam

/**
 * Rate defaults to zero, the ETA to null and verifying to false, so callers may leave these three
 * out.
 */
data class SteamUiSnapshot(
    val signedIn: Boolean,
    val gameActive: Boolean,
    val savedAccount: Boolean,
    val restoring: Boolean,
    val authError: String,
    val ready: Boolean,
    val busy: Boolean,
    val status: String,
    val guard: String,
    val library: String,
    val libraryLoading: Boolean,
    val libraryError: String,
    val downloading: Boolean,
    val id: Int,
    val name: String,
    val done: Long,
    val total: Long,
    val tick: Int,
    val libraryProgress: Int,
    val rate: Long = 0,
    val etaSeconds: Long? = null,
    val verifying: Boolean = false,
)
