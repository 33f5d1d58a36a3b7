/*
 * Lists the selectable themes. Each has a persisted id, an option-label key and a description
 * string resource.
 */
package com.caltania.cmod.ui.theme

import androidx.annotation.StringRes
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiOptionLabel
import com.caltania.cmod.ui.uiStr

/**
 * Selectable UI themes, persisted by [id]. Unknown ids fall back to [BLACK].
 */
enum class CaltaniaThemeType(
    val id: String,
    private val nameKey: String,
    @StringRes private val descriptionId: Int) {
    WHITE("white", "White", R.string.ui_bright_surfaces_with_dark_text),
    BLACK("black", "Black", R.string.ui_balanced_dark_theme_default),
    AMOLED("amoled", "AMOLED", R.string.ui_pure_black_background_for_oled_displays),
    BLUE("blue", "Blue", R.string.ui_dark_interface_with_cool_blue_accents),
    RED("red", "Red", R.string.ui_dark_interface_with_warm_red_accents),
    PURPLE("purple", "Purple", R.string.ui_dark_interface_with_rich_purple_accents),
    ;

    /**
     * Both texts are looked up on every access rather than stored, so they reflect whatever
     * uiOptionLabel and uiStr return at call time.
     */
    val displayName: String get() = uiOptionLabel(nameKey)
    val description: String get() = uiStr(descriptionId)

    companion object {
        // Ids must match exactly. Null, empty, unknown or differently cased ids such as "Black"
        // all return BLACK.
        fun fromId(id: String?): CaltaniaThemeType =
            entries.firstOrNull { it.id == id } ?: BLACK
    }
}
