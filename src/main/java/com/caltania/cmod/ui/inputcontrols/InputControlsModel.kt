package com.caltania.cmod.ui.inputcontrols

/** The profile list as shown; assign a new value to refresh the screen. */
data class InputControlsModel(
    val profiles: List<Profile>,
) {
    data class Profile(
        val id: Int,
        val name: String,
    )
}
