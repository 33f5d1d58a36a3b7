package com.caltania.cmod.widget.gpu

import android.system.OsConstants

object KgslErrors {
    /**
     * Names a kgsl/mmap error code for the HUD status line; the code is the negated errno.
     */
    fun describe(code: Int): String {
        // Zero means the open produced no code to name.
        if (code == 0) return "no error code"
        // OsConstants.errnoName returns the symbolic name ("EACCES"); guarded so the status line
        // can never throw.
        val name = runCatching { OsConstants.errnoName(-code) }.getOrNull()
        // Codes with no errno name keep their raw negated value.
        return if (name != null) "$name ($code)" else "error $code"
    }
}
