package com.caltania.cmod.inputcontrols

/**
 * What a control element sends when it is pressed: a key, a mouse button or a gamepad button.
 * Stored by name.
 */
enum class Binding {
    NONE,
    KEY_W, KEY_A, KEY_S, KEY_D, KEY_E, KEY_Q, KEY_R, KEY_F,
    KEY_UP, KEY_RIGHT, KEY_DOWN, KEY_LEFT,
    KEY_SPACE, KEY_ENTER, KEY_ESC, KEY_TAB, KEY_SHIFT_L, KEY_CTRL_L, KEY_ALT_L,
    MOUSE_LEFT_BUTTON, MOUSE_MIDDLE_BUTTON, MOUSE_RIGHT_BUTTON,
    GAMEPAD_BUTTON_A, GAMEPAD_BUTTON_B, GAMEPAD_BUTTON_X, GAMEPAD_BUTTON_Y,
    GAMEPAD_BUTTON_START, GAMEPAD_BUTTON_SELECT;

    companion object {
        /** The binding stored under this name; an unknown name reads as NONE. */
        @JvmStatic
        fun fromString(name: String): Binding = entries.firstOrNull { it.name == name } ?: NONE
    }
}
