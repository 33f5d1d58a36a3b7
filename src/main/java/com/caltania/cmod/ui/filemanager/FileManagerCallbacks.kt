/*
 * Lists the user actions the file manager screen reports to its owner, with files identified by
 * path and drives by id.
 */
package com.caltania.cmod.ui.filemanager

interface FileManagerCallbacks {
    fun onPasteClick()
    fun onUpDir()
    fun onOpenDirectory(path: String)
    fun onDeleteFile(path: String)
    fun onCopyFile(path: String)
    fun onCutFile(path: String)
    fun onAddGame(path: String)
    fun onRenameFile(path: String)
    fun onRunFile(path: String)
    fun onDriveOptionSelected(id: String)
}
