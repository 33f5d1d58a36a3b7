/*
 * Receives user actions from the containers screen, and every action except add names one
 * container by id.
 */
package com.caltania.cmod.ui.containers

interface ContainersCallbacks {
    fun onAdd()

    fun onRun(containerId: Int)

    fun onEdit(containerId: Int)

    fun onDuplicate(containerId: Int)

    fun onStorage(containerId: Int)

    fun onRemove(containerId: Int)
}
