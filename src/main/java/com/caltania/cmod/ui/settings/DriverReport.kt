/*
 * Holds a driver's capabilities grouped by section name and renders them as plain text, with error
 * and warnings first.
 */
package com.caltania.cmod.ui.settings

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

data class DriverReport(
    val driver: String,
    val sections: Map<String, List<Capability>>,
    val error: String? = null,
) {
    /**
     * A missing section yields an empty list, so export prints just its header.
     */
    fun get(section: String): List<Capability> = sections[section].orEmpty()

    fun export(): String = buildString {
        appendLine(uiStr(R.string.ui_labs_graphics_information))
        appendLine(uiStr(R.string.ui_text_64aff31ebf10) + driver)
        error?.let { appendLine("Error: $it") }
        get("warning").forEach { appendLine("Warning: ${it.value}") }
        // Sections print in this fixed order, and any other key in sections except warning is left
        // out.
        listOf("overview", "feature", "extension", "limit", "format").forEach { section ->
            appendLine()
            appendLine("[$section]")
            get(section).forEach { appendLine("${it.key}: ${it.value}") }
        }
        appendLine()
        appendLine("Reported capabilities, not features enabled in a running game.")
    }
}
