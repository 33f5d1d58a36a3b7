/*
 * Immutable snapshot of everything one render of the screen needs: path, listing, drive selector,
 * storage usage and paste visibility.
 */
package com.caltania.cmod.ui.filemanager

data class FileManagerModel(
        val currentPath: String,
        val entries: List<FileEntryUiModel>,
        val driveTitle: String,
        val driveIcon: FileManagerIcon,
        val driveOptions: List<DriveOptionUiModel>,
        val storageUsedText: String,
        val storagePercent: Int,
        val pasteVisible: Boolean,
)
