package com.caltania.cmod.components

import android.util.Log
import com.caltania.cmod.components.offline.OfflineTools
import com.caltania.cmod.components.offline.PrefixPlacer
import com.caltania.cmod.components.offline.WineRegistryFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileFilter
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * A Wine component's footprint in the prefix, so removing it can put things back.
 *
 * Each component gets a journal under <root>/.ludashi-component-undo: the files it placed
 * (with backups of what they displaced), the directories it created, and the registry
 * values and keys it wrote.
 */
object ComponentUndo {

    private const val TAG = "ComponentUndo"
    private const val DIR = ".ludashi-component-undo"
    private const val JOURNAL = "journal.json"

    /** Per-component scratch holding the hive copies and listing taken before an unpack. */
    private const val SESSION = "session"

    /** Marks in the header of Wine's builtin and placeholder DLLs. */
    private val BUILTIN_MARKS = listOf("Wine builtin DLL", "Wine placeholder DLL")

    /** Temp directories, never walked and so never attributed to a component. */
    private val VOLATILE = Regex("""drive_c/(windows/temp|users/[^/]+/(temp|appdata/local/temp))""")

    /**
     * Keeps a component name to one safe path segment: "a/b c" becomes "a_b_c". Different names
     * can map to the same directory.
     */
    private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun dirOf(root: File, name: String) = File(root, "$DIR/${safe(name)}")

    /** A registry value's whole identity: key and name are case-insensitive under Wine. */
    private fun ident(hive: String, key: String, name: String) =
        "$hive\t${key.lowercase()}\t${name.lowercase()}"

    // ─── Query ──────────────────────────────────────────────────────────

    /**
     * The journals that claim a component: the one at `$name` without its `_dll` suffix,
     * the one at `${name}_dll`, or both, newest record first.
     */
    fun journalsFor(root: File, name: String): List<String> = buildList {
        // "d3d9_dll" and "d3d9" both give base "d3d9", so either spelling finds both journals.
        val base = name.removeSuffix("_dll")
        listOf(base, "${base}_dll")
            .mapNotNull { n -> read(dirOf(root, n))?.let { n to it.optLong("seq") } }
            .sortedByDescending { it.second }
            .mapTo(this) { it.first }
    }

    /** Everything with a journal, newest record first: the order a total removal unwinds in. */
    fun installedNames(root: File): List<String> =
        all(root).sortedByDescending { it.optLong("seq") }.map { it.getString("name") }

    /** Undo every component we have a record for, newest first. Returns the notes of each revert. */
    @Synchronized
    fun revertAll(
        root: File,
        onRemoved: (String) -> Unit = {},
        onProgress: (Float) -> Unit = {},
    ): List<String> {
        val names = installedNames(root)
        return names.flatMapIndexed { i, n ->
            revert(root, n) { f -> onProgress((i + f) / names.size) }.also {
                onRemoved(n)
                onProgress((i + 1f) / names.size)
            }
        }
    }

    /** Whether undo applies to this component: catalogued, journaled, or mid-session. */
    fun tracks(root: File, name: String) =
        name in ComponentCatalog.byName ||
            File(dirOf(root, name), JOURNAL).isFile ||
            hasSession(root, name)

    /**
     * Whether any journal owns a file under drive_c/windows/ named like one of [dlls]
     * (names without .exe or .dll count as .dll).
     */
    @JvmStatic
    fun keepsLegacyComponent(root: File, dlls: org.json.JSONArray): Boolean {
        // Names without an extension get ".dll", so "d3d9" matches "d3d9.dll". Comparison is
        // case-insensitive.
        val lower = (0 until dlls.length())
            .map { dlls.getString(it).lowercase().let { s -> if (s.endsWith(".exe") || s.endsWith(".dll")) s else "$s.dll" } }
            .toSet()
        return all(root).any { journal ->
            journal.optJSONObject("files")?.keys()?.asSequence().orEmpty().any { rel ->
                rel.startsWith("drive_c/windows/", ignoreCase = true) &&
                    rel.substringAfterLast('/').lowercase() in lower
            }
        }
    }

    // ─── While installing ───────────────────────────────────────────────

    fun open(root: File, name: String) = Journal(root, name, snapshot = true)

    /** Whether this component was being unpacked when the process died. */
    fun hasSession(root: File, name: String): Boolean =
        File(dirOf(root, name), "$SESSION/listing.txt").isFile

    /**
     * Note what is in the prefix before an unpack writes a byte: copies of both hives and a
     * listing of drive_c's files (size, mtime) and directories.
     */
    fun beginSession(root: File, name: String) {
        val wine = File(root, ".wine")
        val session = File(dirOf(root, name), SESSION)
        // Clears any earlier session for this name so stale copies cannot mix with the new
        // listing.
        OfflineTools.deleteTree(session)
        session.mkdirs()
        try {
            for (f in listOf("system.reg", "user.reg")) {
                val src = File(wine, f)
                if (src.isFile) src.copyTo(File(session, f), overwrite = true)
            }
            val sb = StringBuilder()
            walk(
                wine,
                onFile = { rel, f -> sb.append("f").append('\t').append(f.length()).append('\t')
                    .append(f.lastModified() / 1000).append('\t').append(rel).append('\n') },
                onDir = { rel -> sb.append("d\t\t\t").append(rel).append('\n') },
            )
            write(File(session, "listing.txt"), sb.toString())
        } catch (e: Exception) {
            // Best-effort: without a listing the component installs untracked.
            Log.e(TAG, "session $name", e)
            OfflineTools.deleteTree(session)
        }
    }

    fun dropSession(root: File, name: String) {
        OfflineTools.deleteTree(File(dirOf(root, name), SESSION))
    }

    /**
     * Turn a surviving session into a journal by comparing the prefix with the listing and
     * hive copies taken by [beginSession].
     */
    @Synchronized
    fun finishSession(root: File, name: String) {
        val sessionDir = File(dirOf(root, name), SESSION)
        val listing = File(sessionDir, "listing.txt")
        if (!listing.isFile) return
        try {
            val wine = File(root, ".wine")
            val before = HashMap<String, String>()
            val emptyDirs = HashSet<String>()
            listing.forEachLine { line ->
                val p = line.split('\t', limit = 4)
                if (p.size == 4) {
                    // The set holds every directory listed before the unpack, not only empty ones.
                    // Any directory missing from it was created by the unpack.
                    if (p[0] == "d") emptyDirs += p[3] else before[p[3]] = "${p[1]}\t${p[2]}"
                }
            }
            Journal(root, name, snapshot = false).run {
                val files = obj("files")
                val kept = arr("kept")
                val dirs = arr("dirs")
                walk(
                    wine,
                    onFile = { rel, f ->
                        val was = before.remove(rel)
                        // A file the journal already records keeps its existing entry.
                        if (!files.has(rel)) {
                            when {
                                // New and not Wine's own: the installer's.
                                was == null -> if (!builtin(f)) files.put(rel, JSONObject().apply { stamp(this, f) })
                                // Rewritten in place: there is no original to put back.
                                was != "${f.length()}\t${f.lastModified() / 1000}" && !contains(kept, rel) -> kept.put(rel)
                            }
                        }
                    },
                    onDir = { rel ->
                        if (rel !in emptyDirs && !contains(dirs, rel)) dirs.put(rel)
                    },
                )
                // Listed before but gone now: counted only.
                if (before.isNotEmpty()) json.put("lost", json.optInt("lost") + before.size)
                val pre = RegState.read(File(sessionDir, "system.reg"), File(sessionDir, "user.reg"))
                val post = RegState.read(wine)
                // With both hives readable, only the narrower claims are taken. Values Wine wrote
                // itself during the unpack are not attributed.
                if (pre != null && post != null) record(pre, post, everything = false)
                save()
            }
        } catch (e: Exception) {
            Log.e(TAG, "finish session $name", e)
        } finally {
            // The session is removed even when the diff fails, so hasSession turns false and the
            // next attempt starts fresh.
            OfflineTools.deleteTree(sessionDir)
        }
    }

    /**
     * A component under instrumentation. [open] snapshots the registry before placement and
     * diffs after; [place] backs up displaced contents first, so undo gives them back rather
     * than only taking the installer's output away.
     */
    class Journal(root: File, val name: String, snapshot: Boolean) {
        private val wine = File(root, ".wine")
        private val dir = dirOf(root, name)
        /**
         * Reopening an existing journal keeps its seq. A component installed again keeps its place
         * in the undo order.
         */
        internal val json: JSONObject = read(dir) ?: JSONObject()
            .put("version", 1)
            .put("name", name)
            // Newer than every existing journal, even if the clock stepped backwards.
            .put("seq", maxOf(
                System.currentTimeMillis(),
                (all(root).maxOfOrNull { it.optLong("seq") } ?: 0L) + 1,
            ))
        /**
         * This must be built before anything is placed, or the diff in close misses the
         * component's own writes.
         */
        private val before = if (snapshot) RegState.read(wine) else null
        private val fresh = HashSet<String>()

        internal fun obj(key: String): JSONObject =
            json.optJSONObject(key) ?: JSONObject().also { o -> json.put(key, o) }

        internal fun arr(key: String): JSONArray =
            json.optJSONArray(key) ?: JSONArray().also { a -> json.put(key, a) }

        /**
         * Returns null for paths outside .wine. Returned paths use '/' whatever the platform
         * separator.
         */
        private fun relOf(f: File): String? {
            val s = wine.absolutePath + File.separator
            return f.absolutePath.takeIf { it.startsWith(s) }?.substring(s.length)?.replace(File.separatorChar, '/')
        }

        /**
         * Record a target before anything is written over it: a backup of an existing file,
         * the target of a symlink, or its absence, plus every parent directory about to be
         * created. Returns whether a new record was made.
         */
        fun beforeWrite(target: File): Boolean {
            val rel = relOf(target) ?: return false
            // A file is added to fresh even when it was already recorded, so close restamps it
            // with what this install left.
            fresh += rel
            val files = obj("files")
            if (files.has(rel)) return false // already recorded; the first original stays
            // Every parent we are about to create. Undo removes them deepest-first and only
            // the ones we made.
            val dirs = arr("dirs")
            var parent = target.absoluteFile.parentFile
            // The loop stops at the first parent that exists or lies outside the prefix. Only
            // directories this write creates are listed.
            while (parent != null && !parent.exists()) {
                val pr = relOf(parent) ?: break
                if (!contains(dirs, pr)) dirs.put(pr)
                parent = parent.parentFile
            }
            val entry = JSONObject()
            val p = target.toPath()
            when {
                // The symlink test comes first because isFile follows links. A link is recorded as
                // its target path, not backed up.
                Files.isSymbolicLink(p) -> entry.put("link", Files.readSymbolicLink(p).toString())
                target.isFile -> entry.put("backup", keep(target))
                // Nothing there yet: the empty entry records its absence.
                else -> {}
            }
            files.put(rel, entry)
            return true
        }

        /** Drop the record of a target that ended up not being written, with its backup. */
        private fun forget(target: File) {
            val rel = relOf(target) ?: return
            fresh -= rel
            val entry = obj("files").remove(rel) as? JSONObject ?: return
            val bk = entry.optString("backup")
            if (bk.isNotEmpty()) File(dir, "backup/$bk").delete()
        }

        /** Back up one existing file under the next backup name; undo moves it back. */
        private fun keep(target: File): String {
            val bk = nextBackup(json)
            File(dir, "backup/$bk").also {
                it.parentFile?.mkdirs()
                // Hard link where possible, otherwise a copy.
                try { Files.createLink(it.toPath(), target.toPath()) } catch (e: Exception) {
                    target.copyTo(it, overwrite = true)
                }
            }
            return bk
        }

        /**
         * Place a tree under the prefix, recording each target first and dropping the record
         * of any target that was not placed. Returns the count placed.
         */
        fun place(tree: File, drive: File): Int {
            var placed = 0
            val prefix = tree.path + File.separator
            OfflineTools.walkFiles(tree).forEach { f ->
                val rel = f.path.substring(prefix.length).replace(File.separatorChar, '/')
                val dest = PrefixPlacer.resolve(drive, rel)!!
                val recorded = beforeWrite(dest)
                // Forget only when this call made the record. An earlier record and its original
                // backup survive a failed placement.
                if (PrefixPlacer.placeOne(f, drive, rel)) placed++ else if (recorded) forget(dest)
            }
            return placed
        }

        /** Stamp the files we recorded placed, diff the registry, and persist. */
        fun close() {
            // These two lines make close run once. A second call does not restamp files or diff
            // again.
            if (closed) return
            closed = true
            try {
                val files = obj("files")
                // Stamps are taken after writing, so undo can tell whether the file still holds
                // what this install left.
                fresh.forEach { rel -> files.optJSONObject(rel)?.let { stamp(it, File(wine, rel)) } }
                // The registry diff happens only for journals opened with a snapshot.
                before?.let { RegState.read(wine)?.let { after -> record(it, after, everything = true) } }
                save()
            } catch (e: Exception) { Log.e(TAG, "close $name", e) }
        }

        private var closed = false // close runs once

        /**
         * Note registry changes between [before] and [after]. Without [everything], only new
         * values outside Wine's own keys, changed or removed DLL override and AppDefaults
         * values, and new keys outside Wine's own are claimed.
         */
        internal fun record(before: RegState, after: RegState, everything: Boolean) {
            val registry = obj("registry")
            // Entries hold hive, key, name and data. Index 3 is the data, and null in `was` means
            // the value is new.
            after.values.forEach { (id, cur) ->
                val was = before.values[id]?.get(3)
                if (was == cur[3]) return@forEach
                if (!everything) {
                    // A new value is skipped under Wine's own keys. A changed value is kept only
                    // under DllOverrides or AppDefaults.
                    val skip = if (was == null) wineOwn(cur[1]) else !overrides(cur[1])
                    if (skip) return@forEach
                }
                note(registry, id, cur[0], cur[1], cur[2], was, cur[3])
            }
            before.values.forEach { (id, was) ->
                if (id !in after.values && (everything || overrides(was[1]))) {
                    note(registry, id, was[0], was[1], was[2], was[3], null)
                }
            }
            // Keys created, each recorded once.
            val ours = arr("keys")
            after.keys.forEach { (id, hk) ->
                if (id !in before.keys && (everything || !wineOwn(hk.second))) {
                    // Duplicate check uses the same "hive\tlowercased key" form as RegState key
                    // ids.
                    if (ours.let { a -> (0 until a.length()).any { a.getJSONObject(it).let { o ->
                        "${o.optString("hive")}\t${o.optString("key").lowercase()}" == id
                    } } }) return@forEach
                    ours.put(JSONObject().put("hive", hk.first).put("key", hk.second))
                }
            }
        }

        private fun note(
            registry: JSONObject, id: String,
            hive: String, key: String, value: String, prev: String?, set: String?,
        ) {
            // A value already in the journal keeps its first prev. Only the latest set is updated,
            // so undo restores the value found before the first write.
            registry.optJSONObject(id)?.let { it.put("set", set ?: JSONObject.NULL); return }
            registry.put(id, JSONObject()
                .put("hive", hive).put("key", key).put("name", value)
                .put("prev", prev ?: JSONObject.NULL).put("set", set ?: JSONObject.NULL))
        }

        internal fun save() {
            dir.mkdirs()
            write(File(dir, JOURNAL), json.toString(1))
        }
    }

    /** A Wine prefix's registry values and keys at a point in time, for diffing. */
    class RegState(val values: Map<String, Array<String>>, val keys: Map<String, Pair<String, String>>) {
        companion object {
            fun read(wine: File): RegState? = read(File(wine, "system.reg"), File(wine, "user.reg"))

            /** Read a pair of hives from anywhere, such as a session's copies. */
            fun read(system: File, user: File): RegState? {
                return try {
                    val values = HashMap<String, Array<String>>()
                    val keys = HashMap<String, Pair<String, String>>()
                    listOf("HKLM" to system, "HKCU" to user).forEach { (hive, file) ->
                        if (!file.isFile) return@forEach
                        val reg = WineRegistryFile(file)
                        reg.keys().forEach { k -> keys["$hive\t${k.lowercase()}"] = hive to k }
                        reg.values().forEach { (k, name, data) ->
                            values[ident(hive, k, name)] = arrayOf(hive, k, name, data)
                        }
                    }
                    RegState(values, keys)
                } catch (e: Exception) { Log.w(TAG, "registry", e); null }
            }
        }
    }

    /** Whether a file's header carries one of Wine's builtin or placeholder DLL marks. */
    private fun builtin(f: File) = try {
        val head = ByteArray(512)
        val n = f.inputStream().use { it.read(head) }
        // ISO-8859-1 maps each byte to one char, so the marks are found at any offset. read
        // returns -1 on an empty file, which becomes 0 here.
        String(head, 0, n.coerceAtLeast(0), Charsets.ISO_8859_1).let { s -> BUILTIN_MARKS.any { it in s } }
    } catch (e: Exception) { false }

    private fun fileHash(f: File) = f.inputStream().use { `in` ->
        val md = MessageDigest.getInstance("SHA-256")
        val b = ByteArray(65536); var n: Int
        while (`in`.read(b).also { n = it } >= 0) md.update(b, 0, n)
        md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Record a file's size, mtime and sha256; a symlink or missing file gets size -1. */
    private fun stamp(j: JSONObject, f: File) {
        if (!Files.isSymbolicLink(f.toPath()) && f.isFile) {
            j.put("size", f.length())
                .put("mtime", f.lastModified() / 1000)
                .put("sha256", fileHash(f))
        } else {
            j.put("size", -1L)
            j.remove("mtime")
        }
    }

    private fun nextBackup(json: JSONObject): String {
        // Backup names count up per journal from 0, and the counter is saved in the journal
        // itself.
        val n = json.optInt("next", 0); json.put("next", n + 1); return n.toString()
    }

    /** Keys Wine writes itself, other than DLL overrides and AppDefaults. */
    private fun wineOwn(key: String): Boolean {
        val k = key.lowercase()
        // && binds tighter than ||, so the override exemption applies only to the software\wine\
        // prefix.
        return k.startsWith("software\\wine\\") && !overrides(key) ||
            k.startsWith("software\\microsoft\\windows\\currentversion\\explorer") ||
            k.startsWith("system\\mounteddevices")
    }

    private fun overrides(key: String): Boolean {
        val k = key.lowercase()
        return k.startsWith("software\\wine\\dlloverrides") || k.startsWith("software\\wine\\appdefaults")
    }

    /**
     * Walk drive_c, reporting paths relative to [wine]; skips symlinks, temp directories
     * and .ludashi files.
     */
    private fun walk(wine: File, onFile: (String, File) -> Unit, onDir: (String) -> Unit) {
        // The +1 drops the separator after .wine, giving paths like "drive_c/windows/x.dll".
        val root = wine.path.length + 1
        val stack = ArrayDeque<File>()
        stack.add(File(wine, "drive_c"))
        while (stack.isNotEmpty()) {
            stack.removeLast().listFiles()?.forEach { f ->
                if (Files.isSymbolicLink(f.toPath())) return@forEach
                val rel = f.path.substring(root).replace(File.separatorChar, '/')
                if (f.isDirectory) {
                    // A temp directory is skipped together with everything under it.
                    if (!rel.lowercase().matches(VOLATILE)) {
                        onDir(rel)
                        stack.add(f)
                    }
                } else if (f.isFile && !f.name.endsWith(".ludashi")) onFile(rel, f)
            }
        }
    }

    // ─── Undo ───────────────────────────────────────────────────────────

    /**
     * Undo a component's journal: put its files and registry values back, remove the keys
     * and directories it created, and hand anything a later journal also claims over to
     * that journal. Returns notes on what was left as it is.
     */
    @Synchronized
    fun revert(root: File, name: String, onProgress: (Float) -> Unit = {}): List<String> {
        val dir = dirOf(root, name)
        val journal = read(dir) ?: return emptyList()
        val wine = File(root, ".wine")
        val seq = journal.optLong("seq")
        // Only other components recorded later, nearest first. firstOrNull picks the next writer
        // after this one.
        val laterJournals = all(root)
            .filter { it.optString("name") != name && it.optLong("seq") > seq }
            .sortedBy { it.optLong("seq") }
        val transferred = LinkedHashSet<JSONObject>()
        val files = journal.optJSONObject("files") ?: JSONObject()
        val values = journal.optJSONObject("registry") ?: JSONObject()
        // Clamped to at least 1 so an empty journal does not divide by zero.
        val total = (files.length() + values.length()).coerceAtLeast(1)
        var step = 0
        // Files and values changed by something else since install; left as they are.
        var left = 0

        files.keys().asSequence().toList().forEach { rel ->
            val j = files.getJSONObject(rel)
            val heir = laterJournals.firstOrNull { it.optJSONObject("files")?.has(rel) == true }
            if (heir != null) { handFile(root, dir, j, heir, rel); transferred += heir }
            // [restoreFile] itself refuses to overwrite a file changed since.
            else if (!restoreFile(dir, wine, rel, j)) left++
            if (++step % 25 == 0) onProgress(step.toFloat() / total)
        }

        // Each hive file parses once and stays open for every key that falls in it.
        val hives = HashMap<String, WineRegistryFile?>()
        fun openHive(hive: String): WineRegistryFile? = hives.getOrPut(hive) {
            File(wine, if (hive == "HKLM") "system.reg" else "user.reg")
                .takeIf { it.isFile }?.let(::WineRegistryFile)
        }
        values.keys().asSequence().toList().forEach { id ->
            val j = values.getJSONObject(id)
            val heir = laterJournals.firstOrNull { it.optJSONObject("registry")?.has(id) == true }
            if (heir != null) {
                // The later writer now restores the value we found.
                heir.getJSONObject("registry").getJSONObject(id)
                    .put("prev", j.opt("prev") ?: JSONObject.NULL)
                transferred += heir
            } else {
                val reg = openHive(j.optString("hive"))
                val key = j.optString("key"); val name = j.optString("name")
                // A JSON null means the value did not exist. It is kept apart from an empty
                // string.
                val set = if (j.isNull("set")) null else j.optString("set")
                val prev = if (j.isNull("prev")) null else j.optString("prev")
                // Restore only while it still holds what we put there.
                if (reg == null || reg.get(key, name) != set) left++ else reg.put(key, name, prev)
            }
            if (++step % 25 == 0) onProgress(step.toFloat() / total)
        }

        // Keys this install created, deepest first: removed when empty, otherwise handed to
        // the first later journal with values in or under them.
        val keys = journal.optJSONArray("keys") ?: org.json.JSONArray()
        (0 until keys.length()).map { keys.getJSONObject(it) }
            .sortedByDescending { it.optString("key").length }.forEach { k ->
                val reg = openHive(k.optString("hive")) ?: return@forEach
                // An empty key is removed outright. Only non-empty keys look for an heir.
                if (reg.removeKeyIfEmpty(k.optString("key"))) return@forEach
                val key = k.optString("key").lowercase()
                val heir = laterJournals.firstOrNull { r ->
                    r.optJSONObject("registry")?.keys()?.asSequence().orEmpty().any { id ->
                        val rk = r.getJSONObject("registry").getJSONObject(id).optString("key").lowercase()
                        rk == key || rk.startsWith("$key\\")
                    }
                } ?: return@forEach
                heir.optJSONArray("keys").let { it ?: org.json.JSONArray().also { a -> heir.put("keys", a) } }
                    .put(JSONObject(k.toString()))
                transferred += heir
            }
        // Hives are written once, after every value and key change.
        hives.values.forEach { it?.save() }
        // Deepest first, so a parent empties before it is checked. A directory that is not
        // empty goes to a later journal with files under it.
        (journal.optJSONArray("dirs") ?: org.json.JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) } }
            .sortedByDescending { it.length }.forEach { rel ->
                val d = File(wine, rel)
                // A symlinked directory is never deleted here, even when empty.
                val mineStill = d.isDirectory && !Files.isSymbolicLink(d.toPath()) &&
                    d.list()?.isEmpty() == true
                if (mineStill) { d.delete(); return@forEach }
                if (!d.isDirectory) return@forEach
                val heir = laterJournals.firstOrNull { r ->
                    r.optJSONObject("files")?.keys()?.asSequence().orEmpty().any { it.startsWith("$rel/") }
                } ?: return@forEach
                val arr = heir.optJSONArray("dirs") ?: org.json.JSONArray().also { heir.put("dirs", it) }
                if (!contains(arr, rel)) arr.put(rel)
                transferred += heir
            }
        // Heirs are written after all handovers. The set holds each journal object once, so each
        // is saved once.
        transferred.forEach { r ->
            val n = r.optString("name")
            write(File(dirOf(root, n), JOURNAL), r.toString(1))
        }
        // The journal and any backups not handed over are removed only after the heirs are saved.
        OfflineTools.deleteTree(dir)
        onProgress(1f)
        val kept = journal.optJSONArray("kept")?.length() ?: 0
        Log.i(TAG, "reverted $name: ${files.length()} file(s), ${values.length()} value(s), $left left, $kept changed in place")
        return buildList {
            if (left > 0) add("$left file(s) or registry value(s) changed since it went in were left as they are")
            if (kept > 0) add("$kept file(s) its installer changed in place have no original to put back and were left")
        }
    }

    /**
     * Put a file back as it was before install. Returns false, writing nothing, when the file
     * no longer matches what the install left there (size, then sha256 or, lacking a hash,
     * mtime), or when its backup is gone.
     */
    private fun restoreFile(dir: File, wine: File, rel: String, j: JSONObject): Boolean {
        val f = File(wine, rel)
        val path = f.toPath()
        val link = Files.isSymbolicLink(path)
        val exists = link || f.isFile
        val size = if (exists && !link) f.length() else -1L
        // A record without size was never stamped and skips these checks. Size -1 expects no
        // regular file there.
        if (j.has("size") && (
            size != j.getLong("size") ||
            (size >= 0 && j.has("sha256") && fileHash(f) != j.getString("sha256")) ||
            // Without a hash, mtime is the only test left.
            (!j.has("sha256") && size >= 0 && j.has("mtime") && f.lastModified() / 1000 != j.getLong("mtime"))
        )) {
            return false
        }
        val bk = j.optString("backup").takeIf { it.isNotEmpty() }
        val src = bk?.let { File(dir, "backup/$it") }
        when {
            // The order matters. A backup is restored first, then a recorded link. A backup that
            // is named but missing leaves the file alone. A current symlink is left alone.
            // Otherwise the file did not exist before.
            src != null && src.isFile -> {
                f.parentFile?.mkdirs()
                Files.move(src.toPath(), path, StandardCopyOption.REPLACE_EXISTING)
            }
            j.has("link") -> {
                // Replace the link itself, not what it points at.
                Files.deleteIfExists(path)
                f.parentFile?.mkdirs()
                Files.createSymbolicLink(path, Paths.get(j.getString("link")))
            }
            // The backup is gone: nothing to put back, so leave the file.
            src != null -> return false
            link -> { /* a symlink is left in place */ }
            // Nothing was there before: remove what the install created.
            else -> Files.deleteIfExists(path)
        }
        return true
    }

    /**
     * Hand a file this journal records over to a later journal that also wrote it: the heir
     * inherits our original instead of its own backup.
     */
    private fun handFile(root: File, dir: File, ours: JSONObject, heir: JSONObject, rel: String) {
        val heirName = heir.optString("name")
        // Same directory as dirOf(root, heirName).
        val heirDir = File(root, "$DIR/${safe(heirName)}")
        val hj = heir.getJSONObject("files").getJSONObject(rel)
        // Our backup holding what the heir left means the heir wrote the file first: put its
        // file back and keep the heir's record of the original.
        val ourBk = ours.optString("backup").takeIf { it.isNotEmpty() }?.let { File(dir, "backup/$it") }
        if (ourBk != null && ourBk.isFile && hj.has("sha256") && fileHash(ourBk) == hj.getString("sha256")) {
            restoreFile(dir, File(root, ".wine"), rel, ours)
            return
        }

        // The heir's backup holds what this component placed; drop it.
        hj.optString("backup").takeIf { it.isNotEmpty() }?.let { File(heirDir, "backup/$it").delete() }
        // The heir's own record of what it found is dropped in favour of ours below.
        hj.remove("backup")
        hj.remove("link")
        ours.optString("backup").takeIf { it.isNotEmpty() }?.let { bk ->
            val src = File(dir, "backup/$bk")
            if (src.isFile) {
                // The name comes from the heir's counter, so it cannot collide with the heir's
                // other backups.
                val n = nextBackup(heir)
                val dst = File(heirDir, "backup/$n")
                dst.parentFile?.mkdirs()
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
                hj.put("backup", n)
            }
        }
        if (ours.has("link")) hj.put("link", ours.getString("link"))
    }

    private fun contains(a: JSONArray, s: String): Boolean =
        (0 until a.length()).any { a.optString(it) == s }

    private fun read(dir: File): JSONObject? = try {
        File(dir, JOURNAL).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
    } catch (e: Exception) {
        Log.w(TAG, "read $dir", e)
        null
    }

    private fun all(root: File): List<JSONObject> =
        (File(root, DIR).listFiles(FileFilter { it.isDirectory }) ?: emptyArray()).mapNotNull { read(it) }

    /** Write through a temporary file and an atomic rename. */
    private fun write(file: File, text: String) {
        // The temporary file sits in the same directory, so the atomic rename stays within one
        // filesystem.
        val tmp = File(file.parentFile, ".${file.name}.tmp")
        tmp.writeText(text)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
