/*
 * Immutable data for one drive choice, with a flag marking the selected one.
 */
package com.caltania.cmod.ui.filemanager

data class DriveOptionUiModel(
        val id: String,
        val title: String,
        val subtitle: String,
        val selected: Boolean,
)
