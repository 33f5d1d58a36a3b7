/*
 * Ranks candidate executable paths from a store install and chooses a default launch target for a
 * game title. helper flags redistributable or support programs by folder name or file-name prefix;
 * ordered sorts with those last, and default builds on ordered.
 */
package com.caltania.cmod.stores

import java.io.File
import java.util.Locale
import kotlin.text.Regex

object StoreExecutables {
    fun helper(path: String): Boolean {
        // Backslashes become '/', so Windows and Unix paths are split the same way, and matching
        // ignores case.
        val parts = path.replace('\\', '/').lowercase().split('/')
        val name = parts.last()
        val directories = parts.dropLast(1)
        val helperDirectory = directories.any {
            it in setOf("__redist", "_redist", "redist", "redistributables", "support", "prerequisites")
        }
        val helperName = Regex("^(unins|uninstall|unitycrashhandler|crashreport|crashhandler|" +
            "vc_redist|vcredist|dxsetup|scriptinterpreter|dotnetfx)").containsMatchIn(name)
        return helperDirectory || helperName
    }

    fun ordered(paths: List<String>, title: String): List<String> {
        val prospectiveName = title.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
        // Sort keys: non-helpers first, then files whose letters and digits equal the title's,
        // then fewer path separators, then alphabetical. For title "Foo Bar!", "bin\FooBar.exe"
        // matches "foobar".
        return paths.distinct().sortedWith(compareBy<String> { helper(it) }
            .thenByDescending {
                val name = File(it.replace('\\', '/')).nameWithoutExtension.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
                name == prospectiveName
            }
            .thenBy { it.count { character -> character == '/' || character == '\\' } }
            .thenBy { it.lowercase(Locale.ROOT) })
    }

    fun default(paths: List<String>, title: String): String {
        val usable = ordered(paths, title).filterNot(::helper)
        val prospectiveName = title.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
        return usable.firstOrNull {
            val name = File(it.replace('\\', '/')).nameWithoutExtension.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
            name == prospectiveName
        } ?: usable.singleOrNull().orEmpty()
    }
}
