package com.caltania.cmod.components.offline

import java.io.File

/**
 * A Wine registry hive (system.reg, user.reg): a header, then keys as `[Path\\To\\Key] time`, each
 * followed by `#` lines and `"name"=data` values (`@=` for the default value). Key paths and
 * names are handled unescaped and case-insensitively; data is kept as written, e.g.
 * `"native,builtin"` or `dword:00000001`. A hive not written yet starts with just the header.
 */
class WineRegistryFile(private val file: File) {
    private class Key(val path: String, val header: String?, val meta: MutableList<String> = ArrayList()) {
        val values = LinkedHashMap<String, Pair<String, String>>()
    }

    private val header = ArrayList<String>()
    private val keys = LinkedHashMap<String, Key>()

    init {
        var current: Key? = null
        val lines = (if (file.exists()) file.readLines() else listOf("WINE REGISTRY Version 2")).iterator()
        while (lines.hasNext()) {
            var line = lines.next()
            // Long hex data continues on the next line after a trailing backslash.
            while (line.endsWith("\\") && !line.startsWith("[") && lines.hasNext()) line = line.dropLast(1) + lines.next().trim()
            when {
                line.startsWith("[") -> {
                    val path = unescape(line.substring(1, line.lastIndexOf(']')))
                    current = Key(path, line).also { keys[path.lowercase()] = it }
                }
                current == null -> header += line
                line.startsWith("@=") -> current.values[""] = "" to line.substring(2)
                line.startsWith("\"") -> {
                    var i = 1
                    while (i < line.length && line[i] != '"') i += if (line[i] == '\\') 2 else 1
                    val name = unescape(line.substring(1, i))
                    current.values[name.lowercase()] = name to line.substring(i + 2)
                }
                line.isNotBlank() -> current.meta += line
            }
        }
    }

    fun keys(): List<String> = keys.values.map { it.path }

    /** Every value as (key, name, data). */
    fun values(): List<Triple<String, String, String>> =
        keys.values.flatMap { k -> k.values.values.map { (name, data) -> Triple(k.path, name, data) } }

    fun get(key: String, name: String): String? = keys[key.lowercase()]?.values?.get(name.lowercase())?.second

    /** Sets a value, creating its key; null data removes the value. */
    fun put(key: String, name: String, data: String?) {
        if (data == null) {
            keys[key.lowercase()]?.values?.remove(name.lowercase())
            return
        }
        keys.getOrPut(key.lowercase()) { Key(key, null) }.values[name.lowercase()] = name to data
    }

    /** Removes a key that holds no values and no subkeys; true when the key is gone. */
    fun removeKeyIfEmpty(key: String): Boolean {
        val k = keys[key.lowercase()] ?: return true
        if (k.values.isNotEmpty() || keys.keys.any { it.startsWith(key.lowercase() + "\\") }) return false
        keys.remove(key.lowercase())
        return true
    }

    fun save() {
        val out = StringBuilder()
        header.forEach { out.append(it).append('\n') }
        keys.values.forEach { k ->
            if (out.isNotEmpty() && !out.endsWith("\n\n")) out.append('\n')
            out.append(k.header ?: "[${k.path.replace("\\", "\\\\")}] ${System.currentTimeMillis() / 1000}").append('\n')
            k.meta.forEach { out.append(it).append('\n') }
            k.values.values.forEach { (name, data) ->
                out.append(if (name.isEmpty()) "@" else "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                    .append('=').append(data).append('\n')
            }
        }
        file.writeText(out.toString())
    }

    private fun unescape(s: String) = s.replace(Regex("""\\(.)"""), "$1")
}
