package com.caltania.cmod.lsfg

import android.content.Context
import java.io.File

/** The Lossless Scaling frame-generation library imported by the user. */
object LosslessScaling {
    /** The imported Lossless.dll kept in the app's files, or null when none has been imported. */
    @JvmStatic
    fun resolveCacheFile(context: Context, internal: Boolean): File? =
        File(if (internal) context.filesDir else context.getExternalFilesDir(null), "lsfg/Lossless.dll").takeIf { it.isFile }
}
