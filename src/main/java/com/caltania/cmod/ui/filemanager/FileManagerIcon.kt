/*
 * Lists the icon kinds used for file rows and the drive selector.
 */
package com.caltania.cmod.ui.filemanager

enum class FileManagerIcon {
    FOLDER,
    FILE,
    WINE,
    INTERNAL_STORAGE,
    SYSTEM_DRIVE,
}
