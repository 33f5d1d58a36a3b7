// Stand-in for the native Steam client (libludashisteam) and Steam's servers: connection, sign-in
// with password, Steam Guard and QR, PICS, personas, friends, cloud files and depot downloads.
// It answers from a data folder that the user writes (stubs/steam-data by default, or the folder
// named by the system property `ludashi.steam.data`); the README describes its files.
package com.caltania.cmod.feature.stores.steam.ludashisteam

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LudashiSteamSession {
    class CloudBatch(val batchId: Long)

    private val data = File(System.getProperty("ludashi.steam.data") ?: "stubs/steam-data")
    private val client = Executors.newSingleThreadExecutor { Thread(it, "LudashiSteam").apply { isDaemon = true } }
    @Volatile private var observer: LudashiSteamStateObserver? = null
    @Volatile private var state = 0
    @Volatile private var account: JSONObject? = null
    @Volatile private var loginAttempt = 0
    @Volatile private var downloadCancelled = false
    private val packages = linkedMapOf<Int, JSONObject>()
    private val apps = linkedMapOf<Int, JSONObject>()
    private var inboxRead = 0
    private var autoPersonaOnline = false

    private fun json(name: String) = File(data, name).takeIf { it.isFile }?.readText()
    private fun accounts() = JSONArray(json("accounts.json") ?: "[]").let { a -> (0 until a.length()).map(a::getJSONObject) }
    private fun catalog(name: String) = JSONObject(json(name) ?: "{}")
    /**
     * The refresh token is the SHA-256 hex of account, password and Steam id, so it stays valid
     * until one of those changes in accounts.json, whereas Steam issues signed refresh tokens that
     * expire.
     */
    private fun token(entry: JSONObject) = MessageDigest.getInstance("SHA-256")
        .digest("${entry.getString("account")}:${entry.getString("password")}:${entry.getLong("steamId")}".toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun setState(value: Int) {
        state = value
        observer?.onStateChanged(value)
    }

    fun setAutoPersonaOnline(value: Boolean) { autoPersonaOnline = value }
    fun setCaBundlePath(path: String) = check(File(path).isFile) { "CA bundle missing" }
    fun setStateObserver(value: LudashiSteamStateObserver?) { observer = value }
    fun state(): Int = state
    fun steamId(): Long = account?.getLong("steamId") ?: 0L

    fun connect(url: String): Boolean {
        if (!url.startsWith("wss://")) return false
        setState(1)
        setState(2)
        return true
    }

    fun logonWithRefreshToken(token: String, accountName: String, steamId: Long): Boolean {
        if (state < 2) return false
        client.execute {
            val entry = accounts().firstOrNull { it.getString("account") == accountName && it.getLong("steamId") == steamId }
            // EResult 1 is OK, 5 is InvalidPassword: a token issued before a password change is refused.
            val result = if (entry != null && token(entry) == token) 1 else 5
            if (result == 1) {
                account = entry
                setState(3)
            }
            observer?.onClientMessage(751, result, byteArrayOf(8, result.toByte()))
            if (result == 1) observer?.onClientMessage(780, 1, ByteArray(0))
        }
        return true
    }

    fun startLoginWithCredentials(
        user: String,
        pass: String,
        remember: Boolean,
        authenticator: LudashiAuthenticator,
        callback: LudashiAuthCallback,
    ) {
        val attempt = ++loginAttempt
        client.execute {
            val entry = accounts().firstOrNull { it.getString("account").equals(user, true) }
            if (entry == null || entry.getString("password") != pass) {
                callback.onAuthResult(LudashiAuthResult(false, "", "", 0L, false, "Invalid password (EResult 5)"))
                return@execute
            }
            // Steam Guard here is a fixed guardCode from accounts.json, accepted without regard to
            // case on any try, whereas Steam sends a fresh email code per sign-in and its mobile
            // codes change every 30 seconds. An entry with an email asks for an email code,
            // otherwise a device code, and each wrong answer asks again.
            val code = entry.optString("guardCode")
            if (code.isNotEmpty()) {
                var incorrect = false
                while (true) {
                    val email = entry.optString("email")
                    val answer = try {
                        (if (email.isNotEmpty()) authenticator.getEmailCode(email, incorrect) else authenticator.getDeviceCode(incorrect))
                            .get(5, TimeUnit.MINUTES)
                    } catch (e: Exception) {
                        if (e !is CancellationException && e.cause !is CancellationException && attempt == loginAttempt) {
                            callback.onAuthResult(LudashiAuthResult(false, "", "", 0L, false, "Steam Guard code timed out"))
                        }
                        return@execute
                    }
                    if (attempt != loginAttempt) return@execute
                    if (answer.trim().equals(code, true)) break
                    incorrect = true
                }
            }
            if (attempt == loginAttempt) {
                callback.onAuthResult(LudashiAuthResult(true, token(entry), entry.getString("account"), entry.getLong("steamId"), false, ""))
            }
        }
    }

    /** The QR challenge is approved by writing an account name into qr/<challenge> in the data folder. */
    fun startLoginWithQr(urlCallback: LudashiQrCallback, callback: LudashiAuthCallback) {
        val attempt = ++loginAttempt
        val challenge = java.util.UUID.randomUUID().toString().replace("-", "").take(16)
        urlCallback.onQrChallengeUrl("https://s.team/q/1/$challenge")
        client.execute {
            val approval = File(data, "qr/$challenge")
            val deadline = System.currentTimeMillis() + 180_000
            while (attempt == loginAttempt && !approval.isFile) {
                if (System.currentTimeMillis() > deadline) {
                    callback.onAuthResult(LudashiAuthResult(false, "", "", 0L, false, "QR code expired"))
                    return@execute
                }
                Thread.sleep(100)
            }
            if (attempt != loginAttempt) return@execute
            val name = approval.readText().trim()
            approval.delete()
            val entry = accounts().firstOrNull { it.getString("account") == name }
            callback.onAuthResult(
                if (entry == null) LudashiAuthResult(false, "", "", 0L, true, "Unknown account")
                else LudashiAuthResult(true, token(entry), name, entry.getLong("steamId"), true, ""),
            )
        }
    }

    fun cancelLogin() { loginAttempt++ }
    fun cancelDownload() { downloadCancelled = true }

    fun disconnect() {
        account = null
        setState(0)
    }

    fun logOffAndDisconnect() = disconnect()
    fun close() { client.shutdownNow() }

    private fun licenses(): List<JSONObject> =
        account?.optJSONArray("licenses")?.let { l -> (0 until l.length()).map(l::getJSONObject) }.orEmpty()

    val librarySnapshotJson: String
        @Synchronized get() {
            val owned = packages.values.flatMap { p -> p.optJSONArray("appids")?.let { a -> (0 until a.length()).map(a::getInt) }.orEmpty() }
                .distinct().map { id -> apps[id]?.let { JSONObject(it.toString()).put("pics_fetched", true) } ?: JSONObject().put("id", id) }
            val listed = licenses().map { license ->
                JSONObject().put("id", license.getInt("id")).put("access_token", license.optString("access_token", "0"))
                    .put("pics_fetched", packages.containsKey(license.getInt("id")))
            }
            return JSONObject().put("owned_apps", JSONArray(owned)).put("packages", JSONArray(listed)).toString()
        }

    val libraryCacheJson: String
        @Synchronized get() = JSONObject().put("packages", JSONObject(packages.mapKeys { "${it.key}" }))
            .put("apps", JSONObject(apps.mapKeys { "${it.key}" })).toString()

    @Synchronized
    fun restoreLibraryCacheJson(value: String): Boolean = runCatching {
        val cached = JSONObject(value)
        cached.getJSONObject("packages").let { p -> p.keys().forEach { packages[it.toInt()] = p.getJSONObject(it) } }
        cached.getJSONObject("apps").let { a -> a.keys().forEach { apps[it.toInt()] = a.getJSONObject(it) } }
    }.isSuccess

    @Synchronized
    fun getPicsPackageInfo(ids: List<Int>, tokens: List<Long>): String? {
        if (state != 3) return null
        val known = catalog("packages.json")
        val owned = licenses().map { it.getInt("id") }.toSet()
        return JSONArray(ids.filter { it in owned && known.has("$it") }.map { id ->
            JSONObject(known.getJSONObject("$id").toString()).put("packageid", id).also { packages[id] = it }
        }).toString()
    }

    @Synchronized
    fun getPicsAppProductInfo(ids: List<Int>, tokens: List<Long>): String? {
        if (state != 3) return null
        val known = catalog("apps.json")
        return JSONArray(ids.filter { known.has("$it") }.map { id ->
            val common = known.getJSONObject("$id").optJSONObject("common") ?: JSONObject()
            JSONObject().put("appid", id).also {
                apps[id] = JSONObject().put("id", id).put("name", common.optString("name")).put("type", common.optString("type").lowercase())
            }
        }).toString()
    }

    fun getPicsAccessTokens(ids: List<Int>, packageIds: List<Int>): String? {
        if (state != 3) return null
        val known = catalog("apps.json")
        return JSONObject().put("appTokens", JSONObject(ids.filter { known.has("$it") }
            .associate { "$it" to known.getJSONObject("$it").optString("access_token", "0") })).toString()
    }

    fun getPicsAppInfo(appId: Int, token: Long): String? {
        if (state != 3) return null
        val entry = catalog("apps.json").optJSONObject("$appId") ?: return null
        return JSONObject(entry.toString()).put("appid", appId).toString()
    }

    val selfPersona: String?
        get() = account?.let { JSONObject().put("playerName", it.optString("persona")).put("avatarHash", it.optString("avatarHash")).toString() }

    fun requestUserPersona() {
        account = account?.let { current -> accounts().firstOrNull { it.getLong("steamId") == current.getLong("steamId") } }
        observer?.onClientMessage(766, 1, ByteArray(0))
    }

    fun getOwnedGames(steamId: Long): String? =
        accounts().firstOrNull { it.getLong("steamId") == steamId }?.optJSONArray("owned")?.toString()

    fun getUserStatsJson(appId: Int): String? = json("stats/${steamId()}/$appId.json")

    fun getFriendsList(): List<Long> =
        account?.optJSONArray("friends")?.let { f -> (0 until f.length()).map(f::getLong) }.orEmpty()

    fun requestFriendPersonas(ids: Collection<Long>) = observer?.onClientMessage(766, 1, ByteArray(0))

    fun getFriendPersonas(): String = JSONArray(accounts().filter { it.getLong("steamId") in getFriendsList() }.map {
        JSONObject().put("sid", "${it.getLong("steamId")}").put("name", it.optString("persona"))
            .put("state", it.optInt("personaState", 1)).put("app", it.optInt("playing")).put("avatarHash", it.optString("avatarHash"))
    }).toString()

    private fun inbox(id: Long) = File(data, "chat/$id.jsonl")

    @Synchronized
    fun drainFriendMessages(): String {
        val lines = inbox(steamId()).takeIf { it.isFile }?.readLines().orEmpty()
        val fresh = lines.drop(inboxRead).map(::JSONObject)
        inboxRead = lines.size
        return JSONArray(fresh).toString()
    }

    fun getRecentMessages(id: Long): String? {
        val self = steamId()
        val received = inbox(self).takeIf { it.isFile }?.readLines().orEmpty().map(::JSONObject).filter { it.optLong("friendId") == id }
        val sent = inbox(id).takeIf { it.isFile }?.readLines().orEmpty().map(::JSONObject).filter { it.optLong("friendId") == self }
            .map { JSONObject(it.toString()).put("fromSelf", true).put("friendId", id) }
        return JSONArray((received + sent).sortedBy { it.optLong("timestamp") }).toString()
    }

    @Synchronized
    fun sendFriendMessage(id: Long, text: String): String? {
        if (state != 3 || id !in getFriendsList()) return null
        val time = System.currentTimeMillis() / 1000
        val target = inbox(id)
        target.parentFile?.mkdirs()
        val ordinal = target.takeIf { it.isFile }?.readLines()?.size ?: 0
        target.appendText(JSONObject().put("type", 1).put("friendId", steamId()).put("message", text)
            .put("fromSelf", false).put("timestamp", time).put("ordinal", "$ordinal").toString() + "\n")
        return JSONObject().put("serverTimestamp", time).put("ordinal", ordinal).toString()
    }

    private fun cloud(appId: Int) = File(data, "cloud/${steamId()}/$appId")

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    fun getCloudFileList(appId: Int): String? {
        if (state != 3) return null
        val root = cloud(appId)
        val files = root.walkTopDown().filter { it.isFile }.map {
            JSONObject().put("fileName", it.relativeTo(root).invariantSeparatorsPath).put("pathPrefixIndex", 0)
                .put("sha", sha(it.readBytes())).put("size", it.length()).put("timestamp", it.lastModified() / 1000).put("persistState", 0)
        }.toList()
        // currentChangeNumber is the newest file's modification time in seconds, or 0 when there
        // are no files, not a counter that Steam raises on each change.
        return JSONObject().put("files", JSONArray(files)).put("pathPrefixes", JSONArray())
            .put("currentChangeNumber", files.maxOfOrNull { it.getLong("timestamp") } ?: 0L).toString()
    }

    fun downloadCloudFile(appId: Int, name: String): ByteArray? =
        File(cloud(appId), name).takeIf { state == 3 && it.isFile }?.readBytes()

    /**
     * A batch only gets a time-based id: the uploads and deletes lists are not recorded, so files
     * listed for deletion are never removed, unlike Steam, and uploadCloudFile writes at once
     * whatever batch id it is given.
     */
    fun beginCloudUploadBatch(appId: Int, uploads: List<String>, deletes: List<String>, clientId: Long): CloudBatch? =
        if (state == 3) CloudBatch(System.nanoTime()) else null

    fun uploadCloudFile(appId: Int, name: String, bytes: ByteArray, sha: String, mtimeSec: Long, batchId: Long): Boolean {
        if (state != 3 || sha(bytes) != sha.lowercase()) return false
        val target = File(cloud(appId), name)
        target.parentFile?.mkdirs()
        target.writeBytes(bytes)
        return target.setLastModified(mtimeSec * 1000)
    }

    fun completeCloudUploadBatch(appId: Int, batchId: Long, eresult: Int): Boolean = state == 3

    /** Writes the files of depots/<depotId>/ in the data folder into the destination. */
    fun downloadApp(
        appId: Int,
        depots: IntArray,
        manifests: LongArray,
        branch: String,
        dir: String,
        verify: Boolean,
        caBundle: String,
        network: Int,
        listener: LudashiDownloadListener,
        processing: Int,
    ) {
        downloadCancelled = false
        client.execute {
            var written = 0L
            // Manifests, branch, verify, caBundle, network and processing are ignored: each depot
            // is whatever depots/<depot> holds now, copied as plain files, whereas Steam fetches
            // the given manifest's encrypted, compressed chunks from content servers.
            depots.forEachIndexed { index, depot ->
                val source = File(data, "depots/$depot")
                val files = source.walkTopDown().filter { it.isFile }.toList()
                val total = files.sumOf { it.length() }
                var done = 0L
                for (file in files) {
                    if (downloadCancelled || state != 3) {
                        listener.onComplete(false, "Download cancelled", written, index, 0)
                        return@execute
                    }
                    // Each chunk (up to 1 MiB) is one round trip to the content server.
                    Thread.sleep(CHUNK_TRIP_MS * ((file.length() + (1 shl 20) - 1) shr 20).coerceAtLeast(1))
                    file.copyTo(File(dir, file.relativeTo(source).path), overwrite = true)
                    done += file.length()
                    written += file.length()
                    listener.onProgress(depot, done, total, index, depots.size, false)
                }
            }
            listener.onComplete(true, "", written, depots.size, 0)
        }
    }

    companion object {
        private const val CHUNK_TRIP_MS = 1500L

        /** The first wss:// line of servers.txt in the data folder. */
        @JvmStatic
        fun pickCmUrl(caBundlePath: String): String =
            File(System.getProperty("ludashi.steam.data") ?: "stubs/steam-data", "servers.txt")
                .takeIf { it.isFile }?.readLines()?.map(String::trim)?.firstOrNull { it.startsWith("wss://") }.orEmpty()
    }
}
