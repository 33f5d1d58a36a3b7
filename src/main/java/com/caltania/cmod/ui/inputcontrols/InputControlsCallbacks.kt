package com.caltania.cmod.ui.inputcontrols

/** Actions of the profile list; each but onAdd names its profile by id. */
interface InputControlsCallbacks {
    fun onAdd(name: String)

    fun onEdit(profileId: Int)

    fun onDuplicate(profileId: Int)

    fun onRemove(profileId: Int)
}
