package com.caltania.cmod.ui.library

/**
 * A formatted disk-size text paired with whether it was freshly measured.
 */
class CachedSize(val text: String, val fresh: Boolean)
