package com.caltania.cmod.ui.containers

/**
 * Lightweight UI model for a container.
 */
class ContainerUiModel(
    val id: Int,
    val name: String,
    val wineVersion: String,
    val screenSize: String,
    val renderer: String,
    val rootPath: String,
)
