/*
 * Keeps the Steam friends roster, per-friend chat history and a status line as observable state,
 * fed from two sources: polling the signed-in session when no game runs, and a loopback socket
 * relay from a guest agent while a game is active. appEvent and history poll the session through
 * SteamSession.work, and send picks the session path or the relay path depending on gameActive.
 * beginGuest opens a one-connection loopback server, hands its port and nonce to the guest through
 * env, and a thread accepts the agent, checks its hello, then dispatches newline-delimited JSON
 * events. Every chat line goes through append, which deduplicates and bounds history; closeGuest
 * and reset tear the relay state down.
 */
package com.caltania.cmod.steam

import android.content.Context
import com.caltania.cmod.core.EnvVars
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiSteamSession
import java.io.Reader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object SteamSocial {
    data class Friend(val id: Long, val name: String, val state: Int, val app: Int, val avatarHash: String = "")
    /**
     * key is the deduplication key built in append, not a server id.
     */
    data class Message(val key: String, val text: String, val self: Boolean, val time: Long)

    private val _friends = MutableStateFlow<List<Friend>>(emptyList())
    val friends: StateFlow<List<Friend>> = _friends.asStateFlow()
    private val _messages = MutableStateFlow<Map<Long, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<Long, List<Message>>> = _messages.asStateFlow()
    /**
     * Empty means no problem; failures and relay states write their message here.
     */
    val status = MutableStateFlow("")
    /**
     * Lets at most one appEvent poll wait on the work queue at a time; the job clears it in
     * finally.
     */
    private val queued = AtomicBoolean(false)
    /**
     * Relay writes run here so send never blocks its caller on socket I/O, and they run one at a
     * time in submission order.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "SteamSocialIO").apply { isDaemon = true } }
    private val pending = SteamPendingMessages()
    /**
     * Session that already received requestFriendPersonas, so the request is made once per
     * session; reset clears it.
     */
    private var requestedPersonas: LudashiSteamSession? = null

    /**
     * The guest thread compares its own server against this field to learn whether closeGuest or a
     * newer beginGuest replaced it.
     */
    @Volatile private var server: ServerSocket? = null
    @Volatile private var socket: Socket? = null

    /**
     * Needs both the general Steam setting and the "social" preference, which defaults to off.
     */
    fun enabled(context: Context): Boolean =
        SteamSettings.enabled(context) &&
            context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).getBoolean("social", false)

    fun appEvent(context: Context) {
        if (!enabled(context) || SteamSession.gameActive || !SteamSession.signedIn) return
        if (!queued.compareAndSet(false, true)) return
        SteamSession.work {
            try {
                val active = SteamSession.session ?: return@work
                // Checked again because the game may start or sign-out may happen between queuing
                // and running.
                if (SteamSession.gameActive || !SteamSession.signedIn) return@work
                val ids = active.getFriendsList()
                if (requestedPersonas !== active && ids.isNotEmpty()) { requestedPersonas = active; active.requestFriendPersonas(ids) }
                _friends.value = roster(JSONArray(active.getFriendPersonas()), ids.toSet())
                val items = JSONArray(active.drainFriendMessages())
                // Only entries of type 1 become messages; a missing type counts as 1.
                for (i in 0 until items.length()) items.optJSONObject(i)?.takeIf { it.optInt("type", 1) == 1 }?.let {
                    append(it.optLong("friendId"), it.optString("message"), it.optBoolean("fromSelf"), it.optLong("timestamp"), it.optString("ordinal"))
                }
                status.value = ""
            } catch (error: Exception) { status.value = error.message.orEmpty() } finally { queued.set(false) }
        }
    }

    /**
     * Drops personas whose id is not in the friends list and sorts by lowercased name, so "bob"
     * and "Alice" come out as Alice, bob.
     */
    internal fun roster(personas: JSONArray, ids: Set<Long>): List<Friend> =
        (0 until personas.length()).mapNotNull { friend(personas.optJSONObject(it)) }
            .filter { it.id in ids }.sortedBy { it.name.lowercase() }

    internal fun friend(json: JSONObject?): Friend? {
        // sid arrives as a string; a missing, non-numeric or non-positive value yields null. A
        // blank name becomes "Steam".
        val id = json?.optString("sid")?.toLongOrNull() ?: return null
        if (id <= 0) return null
        return Friend(id, json.optString("name").ifBlank { "Steam" }, json.optInt("state"), json.optInt("app"), json.optString("avatarHash"))
    }

    /**
     * Synchronized because the work thread and the guest thread both call it. Key example: time
     * 100, ordinal "3", incoming "hi" gives "100:3:false:hi", so the same line from history and a
     * later poll is stored once.
     */
    @Synchronized
    private fun append(id: Long, text: String, self: Boolean, time: Long, ordinal: String = "") {
        if (id <= 0 || text.isBlank()) return
        val key = "$time:$ordinal:$self:$text"
        val current = _messages.value[id].orEmpty()
        if (current.any { it.key == key }) return
        val next = _messages.value.toMutableMap()
        // Text is cut to 4096 chars and each conversation keeps its newest 200 messages.
        next[id] = (current + Message(key, text.take(4096), self, time)).takeLast(200)
        // Past 50 conversations, the first key in map order other than the current friend is
        // dropped.
        if (next.size > 50) next.keys.firstOrNull { it != id }?.let(next::remove)
        _messages.value = next
    }

    fun history(context: Context, id: Long) {
        if (!enabled(context) || SteamSession.gameActive) return
        SteamSession.work {
            try {
                if (SteamSession.gameActive) return@work
                // With no session, an empty array is parsed and nothing is added.
                val json = JSONArray(SteamSession.session?.getRecentMessages(id) ?: "[]")
                for (i in 0 until json.length()) json.optJSONObject(i)?.let {
                    append(id, it.optString("message"), it.optBoolean("fromSelf"), it.optLong("timestamp"), it.optString("ordinal"))
                }
            } catch (error: Throwable) {
                status.value = error.message.orEmpty()
            }
        }
    }

    /**
     * A true result means the message was queued, not delivered; the outcome arrives later through
     * append, a chat_sent event or status.
     */
    fun send(context: Context, id: Long, text: String): Boolean {
        if (!enabled(context) || text.isBlank() || text.length > 2048) return false
        if (SteamSession.gameActive) {
            val channel = socket ?: run { status.value = "Steam chat unavailable in this session"; return false }
            // pending later gives the text back when the relay reports chat_sent.
            if (!pending.add(id, text)) { status.value = "Wait for pending messages"; return false }
            io.execute {
                try {
                    command(channel, JSONObject().put("cmd", "chat_send").put("sid", id.toString()).put("text", text))
                } catch (ignored: Throwable) { status.value = "Message not sent" }
            }
            return true
        }
        if (!SteamSession.signedIn) return false
        val active = SteamSession.session ?: return false
        SteamSession.work {
            try {
                // Aborts into the catch when a game started or the session changed after queuing.
                if (SteamSession.gameActive || SteamSession.session !== active) check(false)
                val response = active.sendFriendMessage(id, text) ?: error("Message not sent")
                val result = JSONObject(response)
                if (!result.has("serverTimestamp")) error("Message not sent")
                append(
                    id,
                    text,
                    true,
                    result.optLong("serverTimestamp", System.currentTimeMillis() / 1000),
                    result.optString("ordinal"),
                )
            } catch (error: Throwable) { status.value = error.message.orEmpty() }
        }
        return true
    }

    /**
     * Synchronized so concurrent writes cannot interleave; each command is one JSON line.
     */
    @Synchronized private fun command(peer: Socket, json: JSONObject) {
        peer.getOutputStream().write((json.toString() + "\n").toByteArray())
        peer.getOutputStream().flush()
    }

    fun beginGuest(context: Context, env: EnvVars, appId: Int) {
        closeGuest()
        val nonce = UUID.randomUUID().toString()
        // Port 0 picks a free port, backlog 1, bound to loopback only; accept gives up after 120
        // s, which ends the thread through its catch.
        val bound = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).also { it.soTimeout = 120_000 }
        server = bound
        env.put("LUDASHI_AGENT_PORT", bound.localPort)
        env.put("LUDASHI_AGENT_NONCE", nonce)
        env.put("LUDASHI_AGENT_FRIENDS", if (enabled(context)) "1" else "0")
        status.value = "Connecting to Steam client…"
        // Waits for the guest agent to connect with the matching nonce, then relays its events.
        val thread = Thread({
            try {
                // Keeps accepting until a client sends the right hello; other clients are closed.
                while (server === bound) {
                    val candidate = bound.accept()
                    // A client that never sends its hello can hold the loop for at most 3 s.
                    candidate.soTimeout = 3000
                    val input = candidate.getInputStream().bufferedReader()
                    val hello = try { JSONObject(readBounded(input) ?: "{}") } catch (ignored: Throwable) { JSONObject() }
                    if (hello.optString("ev") == "hello" && hello.optString("nonce") == nonce) {
                        // Once matched, reads may block indefinitely and the listener closes so no
                        // further client connects.
                        socket = candidate.apply { soTimeout = 0 }
                        bound.close()
                        while (!candidate.isClosed) {
                            val line = readBounded(input) ?: break
                            // Stops relaying once closeGuest or a newer beginGuest has replaced
                            // this server.
                            if (server !== bound) break
                            // A malformed or failing event is skipped without dropping the
                            // connection.
                            runCatching { event(context, appId, JSONObject(line)) }
                        }
                        break
                    }
                    candidate.close()
                }
            } catch (ignored: Exception) {
            } finally {
                runCatching { bound.close() }
                // Only the relay that is still current clears the shared socket and reports the
                // disconnect, so a newer relay's state is left alone.
                if (server === bound) {
                    runCatching { socket?.close() }
                    socket = null
                    status.value = "Steam relay disconnected"
                }
            }
        }, "SteamGuestEvents")
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Reads one char at a time up to a newline; returns null at end of stream and throws after
     * 262,144 chars without one.
     */
    private fun readBounded(input: Reader): String? {
        val line = StringBuilder()
        while (line.length < 262_144) {
            val next = input.read()
            if (next < 0) return null
            if (next == '\n'.code) return line.toString()
            line.append(next.toChar())
        }
        error("Oversized relay event")
    }

    private fun event(context: Context, appId: Int, json: JSONObject) {
        when (json.optString("ev")) {
            "friends_relay" -> status.value = if (json.optString("state") == "live") "" else json.optString("reason")
            "persona" -> {
                // Replaces or adds one friend, keeping the previous avatar hash when the update
                // has none.
                friend(json.optJSONObject("friend"))?.let { item ->
                    _friends.value = (_friends.value.filterNot { it.id == item.id } + item.copy(
                        avatarHash = item.avatarHash.ifBlank { _friends.value.firstOrNull { old -> old.id == item.id }?.avatarHash.orEmpty() },
                    )).sortedBy { it.name.lowercase() }
                }
            }
            "friends" -> {
                // Replaces the whole roster with the relayed list, unfiltered and unsorted,
                // carrying known avatar hashes over.
                val old = _friends.value.associate { it.id to it.avatarHash }
                _friends.value = (0 until (json.optJSONArray("list") ?: JSONArray()).length()).mapNotNull {
                    friend((json.optJSONArray("list") ?: JSONArray()).optJSONObject(it))
                }.map { item -> item.copy(avatarHash = item.avatarHash.ifBlank { old[item.id].orEmpty() }) }
                status.value = ""
            }
            "chat_in" -> append(json.optLong("sid"), json.optString("text"), false, json.optLong("ts"))
            "chat_sent" -> {
                val id = json.optLong("sid")
                // The pending text is appended with local-clock seconds only when the relay
                // reports ok.
                val text = pending.acknowledge(id)
                if (json.optBoolean("ok") && text != null) append(id, text, true, System.currentTimeMillis() / 1000)
                else status.value = "Message not sent"
            }
            "achievement" -> SteamAchievements.surfaceUnlockPill(context, appId, json.optString("api"))
        }
    }

    /**
     * Drops the relay and every cached roster, chat and status value.
     */
    fun reset() {
        closeGuest()
        _friends.value = emptyList()
        _messages.value = emptyMap()
        requestedPersonas = null
        status.value = ""
    }

    @JvmStatic fun closeGuest() {
        // server is nulled before closing, so the guest thread sees it is no longer current and
        // skips its disconnect status; closing the socket ends its blocked read.
        val old = server
        server = null
        runCatching { socket?.close(); old?.close() }
        socket = null
        pending.clear()
    }
}
