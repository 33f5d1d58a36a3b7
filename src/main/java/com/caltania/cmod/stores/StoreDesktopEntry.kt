/*
 * Rewrites one INI-style section of a text, putting the given key=value lines right under its
 * header and dropping older lines with the same keys; a missing header is appended at the end.
 */
package com.caltania.cmod.stores

fun updateStoreDesktop(text: String, section: String, values: Map<String, String>): String {
    val lines = text.lines().toMutableList()
    val header = "[$section]"
    var start = lines.indexOfFirst { it.trim() == header }
    if (start < 0) {
        lines += header
        start = lines.lastIndex
    }
    val bodyStart = start + 1
    // The section ends at the next line starting with '[', or at the end of the text if no later
    // header exists.
    val end = (bodyStart until lines.size).firstOrNull { lines[it].trim().startsWith('[') } ?: lines.size
    // Lines without '=' use their whole trimmed text as the key.
    val body = lines.subList(bodyStart, end).filterNot { it.substringBefore('=').trim() in values }
    val updated = lines.take(bodyStart) + values.map { "${it.key}=${it.value}" } + body + lines.drop(end)
    return updated.joinToString("\n")
}
