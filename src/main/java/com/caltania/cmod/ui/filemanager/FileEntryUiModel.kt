/*
 * Immutable data for one listed file or directory; iconCachePath is optional and defaults to null.
 */
package com.caltania.cmod.ui.filemanager

data class FileEntryUiModel(
        val path: String,
        val name: String,
        val isDirectory: Boolean,
        val isExecutable: Boolean,
        val sizeBytes: Long,
        val lastModified: Long,
        val icon: FileManagerIcon,
        val iconCachePath: String? = null,
)
