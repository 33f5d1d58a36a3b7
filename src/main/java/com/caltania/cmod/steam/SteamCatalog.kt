/*
 * Reads Steam app-info JSON to list the branches and languages offered for Windows, choose depot
 * manifests for one branch and language, check the install directory name, and find launch
 * executables under a directory. depots() first checks its branch and language against branches()
 * and languages(). All three of these skip depots whose key is not an integer and apply the same
 * Windows oslist test. The object holds no state.
 */
package com.caltania.cmod.steam

import java.io.File
import java.util.Locale
import org.json.JSONObject

object SteamCatalog {
    /**
     * manifest is parsed as an unsigned 64-bit number and stored as Long, so ids above
     * Long.MAX_VALUE become negative; size stays 0 when the manifest is a bare string.
     */
    data class Depot(val id: Int, val manifest: Long, val size: Long = 0)

    // Each backslash becomes four, so it survives two rounds of unescaping in a desktop Exec line.
    fun desktopExecPath(path: String): String = path.replace("\\", "\\\\\\\\")

    /**
     * A branch is kept if it is not marked pwdrequired or passwordrequired ("1" or "true") and
     * some integer-keyed depot lists a manifest for it. "public" always comes first, whether or
     * not it appears. For example, {beta, public, alpha} gives [public, alpha, beta].
     */
    fun branches(info: JSONObject): List<String> {
        val depots = info.optJSONObject("depots") ?: return listOf("public")
        val available = depots.optJSONObject("branches")?.let { entries ->
            entries.keys().asSequence()
                .filter { branch ->
                    val value = entries.optJSONObject(branch) ?: return@filter false
                    branch == "public" || (
                        !value.optString("pwdrequired").let { it == "1" || it == "true" } &&
                            !value.optString("passwordrequired").let { it == "1" || it == "true" }
                    )
                }.filter { branch ->
                    branch == "public" || depots.keys().asSequence().any { depotId ->
                        depots.optJSONObject(depotId)?.let { depot ->
                            depotId.toIntOrNull() != null && depot.optJSONObject("manifests")?.has(branch) == true
                        } == true
                    }
                }.toList()
        }.orEmpty()
        return listOf("public").plus(available.filterNot { it == "public" }.sorted()).distinct()
    }

    fun languages(info: JSONObject): List<String> {
        val depots = info.optJSONObject("depots") ?: return listOf("english")
        // Only depots with a config object count, and a blank oslist counts as Windows. Languages
        // are lowercased so they match depots().
        val values = depots.keys().asSequence().mapNotNull { depotId -> depotId.toIntOrNull() ?: return@mapNotNull null; val depot = depots.optJSONObject(depotId) ?: return@mapNotNull null
            val config = depot.optJSONObject("config") ?: return@mapNotNull null; val oslist = config.optString("oslist")
            if (oslist.isNotBlank() && oslist.split(',').none { it.trim().equals("windows", true) }) return@mapNotNull null
            config.optString("language").lowercase(Locale.ROOT).takeIf { it.isNotBlank() } }.toList()
        return listOf("english").plus(values.filterNot { it == "english" }.sorted()).distinct()
    }

    fun depots(
        info: JSONObject,
        branch: String = "public",
        language: String = "english",
    ): List<Depot> {
        val depots =
            info.optJSONObject("depots") ?: throw IllegalStateException("No depot metadata")
        // Invalid choices are rejected before any depot is read.
        if (branch !in branches(info)) throw IllegalArgumentException("Selected Steam version is unavailable")
        if (language !in languages(
                info
            )
        ) throw IllegalArgumentException("Selected Steam language is unavailable")
        val selected = depots.keys().asSequence().mapNotNull { depotId ->
            depotId.toIntOrNull() ?: return@mapNotNull null
            val depot = depots.optJSONObject(depotId) ?: return@mapNotNull null
            // A depot without config is treated as applying to every platform and language.
            val config = depot.optJSONObject("config") ?: JSONObject()
            val oslist = config.optString("oslist")
            val depotLanguage = config.optString("language").lowercase(Locale.ROOT)
            val platformMatches = oslist.isBlank() || oslist.split(',').any { it.trim().equals("windows", true) }
            if (!platformMatches) return@mapNotNull null
            // A depot with no language is shared, so it is kept for every language.
            if (depotLanguage.isNotBlank() && depotLanguage != language) return@mapNotNull null
            // Depots with a nonzero dlcappid are skipped.
            if (depot.optInt("dlcappid") != 0) return@mapNotNull null
            val manifests = depot.optJSONObject("manifests") ?: return@mapNotNull null
            // If the branch has no manifest of its own, the public manifest is used instead.
            val manifestValue = manifests.opt(branch) ?: manifests.opt("public") ?: return@mapNotNull null
            // A manifest can be an object with a gid and size, or a bare id value.
            val manifestId = if (manifestValue is JSONObject) manifestValue.optString("gid") else manifestValue.toString()
            // Ids that are not numbers are dropped. If no depot is left, the call throws.
            manifestId.toULongOrNull()?.let {
                Depot(depotId.toInt(), it.toLong(), if (manifestValue is JSONObject) manifestValue.optLong("size").coerceAtLeast(0) else 0)
            }
        }.toList()
        if (selected.isEmpty()) throw IllegalArgumentException("No Windows depots for the selected version and language")
        return selected
    }

    fun installName(info: JSONObject): String =
        info.getJSONObject("config").getString("installdir").takeIf { it.isNotBlank() && it != "." && it != ".." && it.none { c -> c in "/\\\r\n\"" } }
            ?: throw IllegalArgumentException("Invalid install directory")

    fun executables(
        info: JSONObject,
        dir: File,
    ): List<String> {
        val launch = info.optJSONObject("config")?.optJSONObject("launch")
            ?: return emptyList()
        return launch.keys().asSequence().mapNotNull { key -> val entry = launch.optJSONObject(key) ?: return@mapNotNull null
            val platform = entry.optJSONObject("config")?.optString("oslist").orEmpty()
            // Here oslist entries must match "windows" exactly, with no trimming or case folding.
            if (platform.isNotEmpty() && "windows" !in platform.split(',')) return@mapNotNull null
            val exe = entry.optString("executable").replace('\\', '/')
            // Canonical paths resolve ".." and links. Path.startsWith compares whole path parts,
            // so an executable outside dir is excluded. The returned value is the original
            // relative path, with forward slashes.
            val resolved = File(dir, exe).canonicalFile
            exe.takeIf {
                it.isNotEmpty() && resolved.toPath()
                    .startsWith(dir.canonicalFile.toPath()) && resolved.isFile && exe.endsWith(".exe", true)
            }
        }.distinct().toList()
    }
}
