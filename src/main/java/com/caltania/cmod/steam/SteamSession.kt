/*
 * Keeps one process-wide Steam connection and publishes its state through volatile fields that
 * screens read, such as status, sign-in flags, the library JSON and download progress. Blocking
 * session work runs in order on a single worker thread through work. Two main-thread Runnables run
 * alongside it: poll drives library loading every 3 seconds, and restoreWatch counts down a
 * 45-second restore deadline. replaceSession tears down the previous LudashiSteamSession and
 * builds a new one with a state observer, and callbacks compare against the current session and
 * authAttempt so late events from an older session or login are dropped. open starts everything,
 * beginGame and endGame hand Steam to a running game and back, and close tears it all down.
 */
package com.caltania.cmod.steam

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.ludashisteam.CaBundleExtractor
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiAuthCallback
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiAuthenticator
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiDownloadListener
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiSteamSession
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiSteamStateObserver
import com.caltania.cmod.stores.DownloadNotifications
import com.caltania.cmod.ui.uiStr

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

object SteamSession {
    /**
     * One thread, so actions queued by work run one at a time in the order they were submitted.
     * The plain fields below, such as libraryAccount and the library cache flags, are only read
     * and written inside work blocks.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The live native session. It is null between teardown and creation and while a game owns
     * Steam. Observers and callbacks compare against it to reject events from a replaced session.
     */
    @Volatile var session: LudashiSteamSession? = null; private set
    /**
     * guard.request supplies the Steam Guard code futures used by the authenticator. cancel is
     * called whenever a login attempt is abandoned or replaced.
     */
    val guard = SteamGuardPrompt()

    /**
     * The single user-facing message. Many paths overwrite it and the last writer wins. While
     * downloading is true, the library loader leaves it alone so download progress stays visible.
     */
    @Volatile var status = "Connecting…"; private set
    @Volatile var qrUrl = ""; private set
    @Volatile var connected = false; private set
    @Volatile var signedIn = false; private set
    @Volatile var signingIn = false; private set
    @Volatile var authError = ""; private set
    /**
     * Set when client message 780 first arrives. It gates restoring the library cache metadata and
     * is passed to librarySync.step.
     */
    @Volatile private var licensesReceived = false
    /**
     * Published library JSON. It is "{}" when nothing is known, and the cached copy for the
     * account until a fresh load finishes.
     */
    @Volatile var library = "{}"; private set
    @Volatile var libraryLoading = true; private set
    @Volatile var libraryProgress = 0; private set
    @Volatile var libraryError = ""; private set
    private val appMetadata = SteamAppMetadata()
    /**
     * Incremented whenever a login starts, is cancelled, or the session is replaced. Authenticator
     * and auth callbacks capture it and do nothing once it has moved on.
     */
    @Volatile private var authAttempt = 0
    /**
     * Non-zero while an install request is queued or running, so a second install call is ignored
     * until the first returns.
     */
    @Volatile var installRequestId = 0; private set
    @Volatile var installError = ""; private set
    @Volatile var downloading = false; private set
    @Volatile var downloadId = 0; private set
    @Volatile var downloadName = ""; private set
    @Volatile var downloadDone = 0L; private set
    @Volatile var downloadTotal = 0L; private set
    @Volatile private var downloadMeter: SteamDownloadMeter? = null
    private var app: Context? = null
    @Volatile var savedAccount = false; private set
    @Volatile var restoring = false; private set
    @Volatile var gameActive = false; private set
    /**
     * Bumped by open and close. open's queued body compares it with the value it captured, so a
     * close or a newer open issued before the worker runs cancels the older open.
     */
    private var generation = 0
    private val librarySync = SteamLibrarySync()
    /**
     * True while a poll body is queued or running on the worker. This keeps at most one poll body
     * in flight.
     */
    private val polling = AtomicBoolean(false)

    /**
     * How long replaceSession waits for the transport to become ready before logging on with saved
     * credentials.
     */
    private const val CONNECT_TIMEOUT_MS = 10000L
    /**
     * Window restoreWatch allows for a restore or fresh sign-in to reach state 3 before it gives
     * up.
     */
    private const val RESTORE_DEADLINE_MS = 45000L

    /**
     * Credentials from a successful interactive login, held until the session reaches state 3 and
     * confirmLogin saves them.
     */
    @Volatile private var pendingLogin: SteamPendingLogin? = null
    /**
     * Starts true, so polling and observer updates do nothing until open clears it.
     */
    @Volatile private var closing = true
    private val recovery = SteamSessionRecovery()
    @Volatile private var restoreDeadline = 0L
    /**
     * Once true, poll stops retrying and the state observer ignores updates. Only open, login,
     * loginQr, reconnect, endGame or a replaceSession without saved credentials clears it.
     */
    @Volatile private var recoveryBlocked = false
    /**
     * Text shown by restoreWatch and by the observer while a saved account is not yet signed in.
     */
    @Volatile private var restoreStage = "Connecting to Steam"
    /**
     * Account whose cached library was last shown. It stops showCachedLibrary from re-reading the
     * cache on every poll.
     */
    private var libraryAccount = 0L
    private var libraryCacheRestored = false
    private var libraryCacheSaved = false
    private var libraryMetadataAt = 0L
    private var caBundlePath = ""
    /**
     * Server URL used by the current session. It is stored as last-cm-url once that session signs
     * in.
     */
    @Volatile private var activeCmUrl = ""

    private val poll = object : Runnable {
        override fun run() {
            // Returning here also stops the 3-second loop, so polling only resumes when
            // ensurePolling posts it again.
            if (closing || gameActive || app?.let { !SteamSettings.enabled(it) } == true) return
            // A previous body is still on the worker, so the poll only reschedules itself instead
            // of queuing a second body.
            if (!polling.compareAndSet(false, true)) {
                main.postDelayed(this, 3000)
                return
            }
            work {
                try {
                    // Checked again on the worker because a game may have started between posting
                    // and running.
                    if (gameActive) return@work
                    var current = session
                    if (current != null && savedAccount && !recoveryBlocked) {
                        val now = SystemClock.elapsedRealtime()
                        // Recovery is fed a level of 3 when signed in, 2 when only connected, else
                        // 0. For example, connected but not yet signed in reports 2.
                        recovery.observe(when { signedIn -> 3; connected -> 2; else -> 0 }, now)
                        // A retry builds a fresh session from saved credentials. If recovery
                        // reports it is exhausted instead, automatic restoring stops and the user
                        // is told to reconnect.
                        if (!signedIn && recovery.shouldRetry(now)) {
                            try {
                                replaceSession(app ?: return@work)
                            } catch (e: Exception) {
                                restoreFailure(e)
                            }
                            // Re-read because replaceSession installed a new session, or left it
                            // null if it failed early.
                            current = session
                        } else if (!signedIn && recovery.exhausted(now)) {
                            restoring = false
                            status = "Steam session could not be restored. Reconnect to try again."
                        }
                    }
                    if (current == null || !signedIn) {
                        return@work
                    }
                    val steamSession = current
                    val context = app ?: return@work
                    SteamAchievements.syncPending(context)
                    val account = steamSession.steamId()
                    // An id of zero or below is treated as not ready yet, and the next poll tries
                    // again.
                    if (account <= 0L) {
                        return@work
                    }
                    showCachedLibrary(context, account)
                    // Cache metadata is restored at most once per session, only after licenses
                    // arrived, and only when the cache entry reports itself fresh.
                    if (licensesReceived && !libraryCacheRestored) {
                        libraryCacheRestored = true
                        val cached = libraryCache(context).read(account)?.takeIf {
                            it.fresh(System.currentTimeMillis())
                        }
                        if (cached != null && steamSession.restoreLibraryCacheJson(cached.metadata)) {
                            // Remembering the cache's save time lets the later write keep that
                            // timestamp instead of claiming the metadata is new.
                            libraryMetadataAt = cached.savedAt
                        }
                    }

                    // Adapts the current session to SteamLibrarySync. A null answer from a package
                    // or app request becomes a null id set, while a null token answer throws, and
                    // work turns that into the status text.
                    val gateway = object : SteamLibrarySync.Gateway {
                        override fun snapshot(): String = steamSession.librarySnapshotJson
                        override fun packages(ids: List<Int>, tokens: List<Long>): Set<Int>? {
                            if (!downloading) {
                                status = librarySync.message
                            }
                            return steamSession.getPicsPackageInfo(ids, tokens)
                                ?.returnedIds("packageid")
                        }
                        override fun apps(ids: List<Int>, tokens: List<Long>): Set<Int>? {
                            if (!downloading) {
                                status = librarySync.message
                            }
                            return steamSession.getPicsAppProductInfo(ids, tokens)
                                ?.returnedIds("appid")
                        }
                        override fun tokens(ids: List<Int>): Map<Int, Long> {
                            val result = JSONObject(
                                steamSession.getPicsAccessTokens(ids, emptyList())
                                    ?: error("Steam access-token request timed out. Try again.")
                            )
                            val objects = result.optJSONObject("appTokens") ?: return emptyMap()
                            // Tokens arrive as unsigned 64-bit strings and are reinterpreted as
                            // Long bits; for example "18446744073709551615" becomes -1L. Ids that
                            // are missing or unparseable are dropped.
                            return ids.mapNotNull { id -> objects.optString(id.toString()).toULongOrNull()?.toLong()?.let { id to it } }.toMap()
                        }
                    }
                    // Advances the sync by one step per poll; the loading, progress, error and
                    // message it reports are copied into the published fields below.
                    librarySync.step(gateway, licensesReceived, SystemClock.elapsedRealtime())
                    libraryProgress = librarySync.progress
                    libraryLoading = librarySync.loading
                    libraryError = librarySync.error
                    if (!downloading) {
                        status = librarySync.message
                    }
                    val snapshot = steamSession.librarySnapshotJson
                    // Only a finished, error-free load replaces the published library and writes
                    // the cache, once per session until something resets libraryCacheSaved.
                    if (!libraryLoading && libraryError.isEmpty()) {
                        library = snapshot
                        if (!libraryCacheSaved) {
                            runCatching {
                                val updatedAt = libraryMetadataAt.takeIf { it > 0L }
                                    ?: System.currentTimeMillis()
                                libraryCache(context).write(
                                    account,
                                    snapshot,
                                    steamSession.libraryCacheJson,
                                    updatedAt,
                                )
                                libraryCacheSaved = true
                            }.onFailure { Log.w("SteamLibrary", "Cannot cache library", it) }
                        }
                    } else if (SteamLibrary.items(context, snapshot).isNotEmpty()) {
                        val publishedJson = JSONObject(snapshot)
                        val published = publishedJson.optJSONArray("owned_apps") ?: JSONArray()
                        val seen = (0 until published.length()).mapTo(mutableSetOf()) {
                            published.getJSONObject(it).getInt("id")
                        }
                        val cached = JSONObject(library).optJSONArray("owned_apps")
                        for (index in 0 until (cached?.length() ?: 0)) {
                            // Safe to force: when cached is null the loop bound is 0 and the body
                            // never runs.
                            val item = cached!!.getJSONObject(index)
                            if (item.getInt("id") !in seen) published.put(item)
                        }
                        library = publishedJson.put("owned_apps", published).toString()
                    }
                } finally {
                    // Cleared on every exit, including early returns and exceptions, so the next
                    // poll can queue again.
                    polling.set(false)
                }
            }
            // Rescheduled without waiting for the worker. The polling flag absorbs overlaps.
            main.postDelayed(this, 3000)
        }
    }

    private val restoreWatch = object : Runnable {
        override fun run() {
            // A zero deadline means no restore is being timed, and the countdown stops without
            // rescheduling.
            if (closing || gameActive || !restoring || restoreDeadline == 0L) return
            // Whole seconds by integer division: 12,400 ms remaining shows "12s remaining".
            val remaining = (restoreDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            // On expiry the wait ends for good: recovery is blocked and login state cleared until
            // the user retries.
            if (remaining == 0L) {
                recoveryBlocked = true
                restoring = false
                signingIn = false
                pendingLogin = null
                qrUrl = ""
                status = "Steam restoration timed out. Retry connection."
                authError = status
                // Captured on the main thread so the worker only tears it down if no newer session
                // replaced it meanwhile.
                val current = session
                work {
                    if (session == current) {
                        session = null
                        current?.setStateObserver(null)
                        current?.disconnect()
                        current?.close()
                        connected = false
                        signedIn = false
                    }
                }
                return
            }
            status = "$restoreStage • ${remaining / 1000}s remaining"
            main.postDelayed(this, 1000)
        }
    }

    /**
     * Removing the pending callback first keeps a single countdown loop when this is called again.
     */
    private fun startRestoreDeadline() {
        restoreDeadline = SystemClock.elapsedRealtime() + RESTORE_DEADLINE_MS
        main.removeCallbacks(restoreWatch)
        main.post(restoreWatch)
    }

    /**
     * Remove-then-post restarts the loop immediately and avoids two interleaved 3-second loops.
     */
    private fun ensurePolling() {
        main.removeCallbacks(poll)
        main.post(poll)
    }

    /**
     * Blocking recovery stops poll from retrying a restore that just failed. The user must
     * reconnect or sign in.
     */
    private fun restoreFailure(error: Exception) {
        restoring = false
        recoveryBlocked = true
        status = "Steam connection failed: ${error.message ?: "unknown error"}. Retry connection."
    }

    private fun libraryCache(context: Context) = SteamLibraryCache(
        File(context.filesDir, "steam-library-cache")
    )

    /**
     * Reads the cache only when the account changes. A missing entry shows "{}". It is called with
     * 0 when there are no saved credentials.
     */
    private fun showCachedLibrary(context: Context, account: Long) {
        if (libraryAccount == account) return
        libraryAccount = account
        library = libraryCache(context).read(account)?.snapshot ?: "{}"
    }

    /**
     * Expects a JSON array of objects and collects the int field key from each. Malformed JSON
     * throws.
     */
    private fun String.returnedIds(key: String): Set<Int> {
        val root = JSONArray(this)
        return (0 until root.length()).mapTo(mutableSetOf()) { root.getJSONObject(it).getInt(key) }
    }

    fun message(text: String) { status = text }

    /**
     * Exceptions and LinkageError become the status text instead of killing the worker. Other
     * Errors are not caught.
     */
    fun work(action: () -> Unit) {
        worker.execute {
            try {
                action()
            } catch (e: Exception) {
                status = e.message ?: "Steam operation failed"
            } catch (e: LinkageError) {
                status = "Steam native library unavailable"
            }
        }
    }

    fun open(context: Context) {
        // Disabled Steam or a running game makes open a no-op, and app is not even recorded.
        if (!SteamSettings.enabled(context) || gameActive) return
        app = context.applicationContext
        // A live session that is not closing only needs its poll loop restarted.
        if (session != null && !closing) {
            ensurePolling()
            return
        }
        closing = false
        // The incremented generation is captured so the queued body can tell whether close or
        // another open came after it.
        val generation = ++this.generation
        work {
            if (session != null || generation != this.generation || closing || gameActive) return@work
            // A fresh open starts with clean recovery state and no deadline.
            recovery.reset()
            recoveryBlocked = false
            restoreDeadline = 0L
            ensurePolling()
            try {
                replaceSession(context)
            } catch (e: Exception) {
                restoreFailure(e)
            }
        }
    }

    /**
     * Runs on the worker and blocks while connecting. With restoreSaved false, stored credentials
     * are ignored and recoveryBlocked is cleared, giving a clean, signed-out session.
     */
    private fun replaceSession(context: Context, restoreSaved: Boolean = true) {
        if (!restoreSaved) recoveryBlocked = false
        val saved = if (restoreSaved) SteamCredentials.load(context) else null
        savedAccount = saved != null
        restoring = savedAccount
        restoreStage = "Closing previous Steam connection"
        // A deadline is only started when none is running, or after recovery was blocked, so
        // automatic retries within one window share its 45 seconds.
        if (restoring && (restoreDeadline == 0L || recoveryBlocked)) {
            startRestoreDeadline()
        }
        // session is nulled before the old one is torn down, so its observer callbacks fail the
        // identity check.
        val previous = session
        session = null
        // Invalidates every authenticator and auth callback of the previous attempt.
        authAttempt += 1
        pendingLogin = null
        guard.cancel()
        signingIn = false
        qrUrl = ""
        connected = false
        signedIn = false
        appMetadata.clear()
        // Teardown order: cancel the download and login, then disconnect, then close.
        if (previous != null) {
            previous.cancelDownload()
            previous.cancelLogin()
            previous.disconnect()
            previous.close()
        }
        // The download is only cancelled here; downloading stays true until the download
        // listener's onComplete runs.
        if (downloading) message("Pausing download after session loss…")
        librarySync.reset()
        licensesReceived = false
        libraryCacheRestored = false
        libraryCacheSaved = false
        libraryMetadataAt = 0L
        libraryLoading = true
        libraryProgress = 0
        libraryError = ""
        restoreStage = "Finding a Steam server"
        showCachedLibrary(context, saved?.optLong("id") ?: 0L)

        // A TLS CA bundle path is required before any connection. An empty path throws, and
        // callers report that through restoreFailure or the status text.
        caBundlePath = CaBundleExtractor.ensureBundle(context)
        check(caBundlePath.isNotEmpty()) { "No trusted CA bundle available" }

        val account = LudashiSteamSession()
        // Published before connect so the observer's identity check accepts this session's first
        // state changes.
        session = account
        if (saved != null) recovery.began(SystemClock.elapsedRealtime())

        account.setAutoPersonaOnline(SteamSocial.enabled(context))
        account.setCaBundlePath(caBundlePath)
        // The gate sees every state change, even stale ones, because observe runs before the
        // identity check.
        val connectionGate = SteamConnectionGate()
        account.setStateObserver(object : LudashiSteamStateObserver {
            override fun onStateChanged(newState: Int) {
                connectionGate.observe(newState)
                // Ignores stale sessions, teardown, blocked recovery and running games.
                if (session != account || closing || recoveryBlocked || gameActive) return
                // The code treats state 2 and above as connected and exactly 3 as signed in.
                connected = newState >= 2
                signedIn = newState == 3
                if (signedIn) {
                    SteamSocial.appEvent(context)
                    signingIn = false
                    restoring = false
                    authError = ""
                    restoreDeadline = 0L
                    qrUrl = ""
                    // Signing in persists any pending interactive login and remembers this server
                    // for the next first attempt.
                    confirmLogin(context, account)
                    context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
                        .edit()
                        .putString("last-cm-url", activeCmUrl)
                        .apply()
                } else if (savedAccount && !recoveryBlocked) {
                    restoring = true
                }
                restoreStage = if (newState >= 2) {
                    "Authenticating saved Steam account"
                } else {
                    "Connecting to Steam server"
                }
                // With a saved account not yet signed in, the restore stage is shown instead of
                // the raw state text.
                status = if (!signedIn && savedAccount) {
                    restoreStage
                } else when (newState) {
                    0 -> "Disconnected"
                    1 -> "Connecting…"
                    2 -> "Connected — sign in to Steam"
                    3 -> "Signed in — loading library…"
                    else -> "Steam"
                }
            }
            override fun onClientMessage(emsg: Int, eresult: Int, body: ByteArray) {
                // Messages from a replaced session, or during close, are dropped.
                if (session != account || closing) {
                    return
                }
                if (emsg in listOf(766, 767, 146, 147, 152)) {
                    SteamSocial.appEvent(context)
                }
                // Persona capture is moved onto the worker and skipped if the session changed or a
                // game started.
                if (emsg == 766) {
                    work {
                        if (session == account && !gameActive) {
                            SteamUserData.capturePersona(context, account.selfPersona)
                        }
                    }
                }
                // The first 780 only marks licenses as received. A later one resets the library
                // sync on the worker so the next polls reload and re-cache it.
                if (emsg == 780) {
                    val refresh = licensesReceived
                    licensesReceived = true
                    if (refresh) {
                        work {
                            if (session == account) {
                                librarySync.reset()
                                libraryCacheSaved = false
                                libraryLoading = true
                                libraryError = ""
                            }
                        }
                    }
                }
                // Only these three message ids are parsed for a logon result; a null code or code
                // 1 is ignored.
                if (emsg == 751 || emsg == 757 || emsg == 5500) {
                    val code = SteamLogonResult.code(body, eresult)
                    if (code != null && code != 1) {
                        // Interactive login state is cleared only when a login was pending; the
                        // status is updated either way.
                        if (pendingLogin != null) {
                            pendingLogin = null
                            signingIn = false
                            restoring = false
                            qrUrl = ""
                            restoreDeadline = 0L
                            authError = "Steam refused the sign-in (code $code)."
                        }
                        status = "Steam ended/refused the session (code $code)."
                        // Codes that need a new login drop the saved credentials and rebuild a
                        // clean session without them.
                        if (SteamLogonResult.requiresNewLogin(code)) {
                            recoveryBlocked = true
                            restoring = false
                            savedAccount = false
                            signedIn = false
                            authError =
                                "Steam rejected the saved login (code $code). Sign in again."
                            work {
                                if (session == account) {
                                    SteamCredentials.clear(context)
                                    replaceSession(context, false)
                                }
                            }
                        } else if (code == 84) {
                            recoveryBlocked = true
                            restoring = false
                            status =
                                "Steam is limiting sign-in attempts. Wait before reconnecting."
                        }
                    }
                }
            }
        })

        val lastGoodCm = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
            .getString("last-cm-url", "")
            .orEmpty()
        val cmUrl = if (recovery.attemptNumber == 1 && lastGoodCm.startsWith("wss://")) {
            // The last server that completed a logon is only reused on the first attempt
            lastGoodCm
        } else {
            LudashiSteamSession.pickCmUrl(caBundlePath)
        }
        // Checked after choosing the server, so a close, game start or block that happened during
        // setup stops before connecting.
        if (closing || gameActive || recoveryBlocked) error("Steam restoration canceled")
        activeCmUrl = cmUrl
        restoreStage = "Connecting to Steam server"
        check(cmUrl.startsWith("wss://")) { "Could not locate a Steam server" }
        check(account.connect(cmUrl)) { "Steam connection failed" }

        // With saved credentials, logon waits up to CONNECT_TIMEOUT_MS for the gate and fails if
        // the session was closed, paused or blocked meanwhile.
        if (saved != null) {
            check(connectionGate.awaitConnected(CONNECT_TIMEOUT_MS) && !closing && !gameActive && !recoveryBlocked) {
                "Steam transport did not become ready. Retry connection."
            }
            restoreStage = "Authenticating saved Steam account"
            // A session that already reports state 3 needs no refresh-token logon.
            if (account.state() != 3) {
                check(
                    account.logonWithRefreshToken(
                        saved.getString("token"),
                        saved.getString("account"),
                        saved.getLong("id"),
                    ),
                ) { "Saved Steam login could not start. Reconnect to retry." }
            }
        }

    }

    /**
     * Ignored while a game runs, Steam is disabled, a sign-in is in progress, or the username is
     * blank or the password empty. The username is trimmed, the password is not.
     */
    fun login(username: String, password: String) {
        val current = app
        if (gameActive || (current != null && !SteamSettings.enabled(current)) || signingIn ||
            username.isBlank() || password.isEmpty()
        ) {
            return
        }
        SteamSocial.reset()
        signingIn = true
        authError = ""
        recoveryBlocked = false
        work {
            try {
            val context = app ?: error("Steam is starting")
            val selectedSession = session ?: error("Steam is starting")
            // Needs state 2 (connected, not signed in) and no active download.
            check(!downloading && selectedSession.state() == 2) {
                "Wait for the Steam connection before signing in"
            }
            guard.cancel()
            selectedSession.cancelLogin()
            // The new attempt number is captured by every callback below, so a later attempt
            // silences this one.
            authAttempt += 1
            val attempt = authAttempt
            status = "Signing in…"
            selectedSession.startLoginWithCredentials(
                username.trim(),
                password,
                true,
                object : LudashiAuthenticator {
                    // Device confirmation is accepted automatically for the current attempt only.
                    // Stale attempts answer false.
                    override fun acceptDeviceConfirmation(): CompletableFuture<Boolean> =
                        if (session == selectedSession && attempt == authAttempt) {
                            status = "Approve this sign-in in your Steam mobile app"
                            CompletableFuture.completedFuture(true)
                        } else CompletableFuture.completedFuture(false)

                    // Stale attempts get an empty code at once instead of opening a Steam Guard
                    // prompt.
                    override fun getDeviceCode(previousCodeWasIncorrect: Boolean): CompletableFuture<String> =
                        if (session == selectedSession && attempt == authAttempt) {
                            guard.request(
                                if (previousCodeWasIncorrect) "Incorrect code. Enter a new Steam Guard code"
                                else "Enter your Steam Guard code"
                            )
                        } else CompletableFuture.completedFuture("")

                    override fun getEmailCode(
                        email: String?,
                        previousCodeWasIncorrect: Boolean,
                    ): CompletableFuture<String> =
                        if (session == selectedSession && attempt == authAttempt) {
                            guard.request(
                                if (previousCodeWasIncorrect) "Incorrect code. Enter the new email code"
                                else "Enter the Steam Guard code sent to ${email ?: "your email"}"
                            )
                        } else CompletableFuture.completedFuture("")
                },
                authCallback(context, selectedSession, attempt),
            )
            } catch (error: Exception) {
                // Clears the in-progress flag so the user can retry, then rethrows for work to
                // show the message.
                signingIn = false
                throw error
            }
        }
    }

    /**
     * Built per attempt. Results are ignored once the session or attempt number has changed.
     */
    private fun authCallback(
        context: Context,
        selected: LudashiSteamSession,
        attempt: Int,
    ) = LudashiAuthCallback { result ->
        if (session !== selected || attempt != authAttempt) return@LudashiAuthCallback
        // A success with a token becomes a pending login plus a refresh-token logon. confirmLogin
        // later saves the credentials when state 3 arrives, and restoreWatch bounds the wait.
        if (result.success && result.refreshToken.isNotBlank()) {
            work {
                if (session !== selected || attempt != authAttempt) return@work
                try {
                    check(result.accountName.isNotBlank()) {
                        "Steam returned incomplete account details"
                    }
                    pendingLogin = SteamPendingLogin(
                        result.accountName,
                        result.refreshToken,
                        result.steamId,
                    )
                    guard.cancel()
                    restoring = true
                    qrUrl = ""
                    restoreStage = "Authenticating Steam account"
                    startRestoreDeadline()
                    recovery.reset()
                    check(selected.logonWithRefreshToken(
                        result.refreshToken, result.accountName, result.steamId,
                    )) { "Steam logon failed" }
                } catch (e: Exception) {
                    // Any failure between here and logon undoes the pending login so nothing is
                    // saved.
                    pendingLogin = null
                    restoring = false
                    restoreDeadline = 0L
                    qrUrl = ""
                    authError = e.message ?: "Steam sign-in failed"
                    status = authError
                    signingIn = false
                }
            }
        } else if (!result.hadRemoteInteraction) {
            signingIn = false
            pendingLogin = null
            qrUrl = ""
            guard.cancel()
            authError = result.errorMessage.ifBlank { "Steam sign-in failed" }
            status = authError
            work {
                if (session === selected) replaceSession(context, false)
            }
        }
    }

    /**
     * Called from the observer on state 3. The worker re-checks that the session, attempt and
     * pending login are unchanged before saving, and a save failure resets to a clean signed-out
     * session.
     */
    private fun confirmLogin(context: Context, account: LudashiSteamSession) {
        val pending = pendingLogin ?: return
        val attempt = authAttempt
        work {
            if (session !== account || closing || attempt != authAttempt ||
                pendingLogin !== pending || !signedIn
            ) {
                return@work
            }
            try {
                // confirm receives the session's own steamId and calls the lambda to persist the
                // credentials.
                pending.confirm(account.steamId()) { accountName, token, steamId ->
                    SteamCredentials.save(context, accountName, token, steamId)
                }
                savedAccount = true
                pendingLogin = null
            } catch (e: Exception) {
                pendingLogin = null
                signingIn = false
                restoring = false
                qrUrl = ""
                authError = e.message ?: "Could not save Steam login"
                status = authError
                replaceSession(context, false)
            }
        }
    }

    fun loginQr() {
        val current = app
        // Unlike login, this needs app to be set.
        if (gameActive || signingIn || current == null || !SteamSettings.enabled(current)) return
        signingIn = true
        authError = ""
        qrUrl = ""
        recoveryBlocked = false
        SteamSocial.reset()
        work {
            try {
                val context = app ?: error("Steam is starting")
                val selectedSession = session ?: error("Steam is starting")
                check(!downloading && selectedSession.state() == 2) {
                    "Wait for the Steam connection before signing in"
                }
                guard.cancel()
                selectedSession.cancelLogin()
                authAttempt += 1
                val attempt = authAttempt
                status = "Scan the QR code with the Steam mobile app"
                selectedSession.startLoginWithQr(
                    { url -> if (session === selectedSession && attempt == authAttempt) qrUrl = url },
                    authCallback(context, selectedSession, attempt),
                )
            } catch (e: Exception) {
                signingIn = false
                pendingLogin = null
                qrUrl = ""
                authError = e.message ?: "Steam QR sign-in failed"
                status = authError
            }
        }
    }

    /**
     * Drops cached metadata and restarts the sync. libraryCacheRestored is set so poll does not
     * reload the old cache metadata, which forces fresh data.
     */
    fun retryLibrary() {
        work {
            if (gameActive || app?.let(SteamSettings::enabled) != true) {
                error("Steam is disabled or paused for a running game")
            }
            appMetadata.clear()
            librarySync.reset(true)
            libraryCacheRestored = true
            libraryCacheSaved = false
            libraryMetadataAt = 0L
            libraryLoading = true
            libraryProgress = 0
            libraryError = ""
            status = "Reloading Steam library…"
            ensurePolling()
        }
    }

    /**
     * Clears recovery state and rebuilds from saved credentials. It refuses while a game runs or
     * Steam is disabled.
     */
    fun reconnect() {
        work {
            if (gameActive) error("Exit the running game before reconnecting the app's Steam session")
            val context = app ?: return@work
            if (!SteamSettings.enabled(context)) error("Steam is disabled")
            recovery.reset()
            recoveryBlocked = false
            restoreDeadline = 0L
            ensurePolling()
            try {
                replaceSession(context)
            } catch (e: Exception) {
                restoreFailure(e)
            }
        }
    }

    fun cancelLogin() {
        // If an interactive login already produced credentials, the session is rebuilt without
        // saved credentials once the login is cancelled.
        val releaseSavedAccount = pendingLogin != null
        val current = session
        authAttempt += 1
        pendingLogin = null
        restoring = false
        restoreDeadline = 0L
        guard.cancel()
        signingIn = false
        qrUrl = ""
        work {
            // Skipped when the session changed after cancelLogin was called.
            if (session !== current) return@work
            session?.cancelLogin()
            if (releaseSavedAccount && !closing && !gameActive) {
                app?.let { replaceSession(it, false) }
            }
            status = "Sign-in cancelled"
        }
    }

    /**
     * Cached per session in appMetadata; a miss fetches app info and access tokens through the
     * current session. It throws while no session exists.
     */
    fun info(id: Int): JSONObject {
        val current = session ?: error("Steam is starting")
        return appMetadata.get(current, id) {
            SteamAppMetadata.fetch(
                id,
                { appId, token -> current.getPicsAppInfo(appId, token) },
                { appId -> current.getPicsAccessTokens(listOf(appId), emptyList()) },
            )
        }
    }

    /**
     * Synchronized so the check and set of installRequestId are one step across callers.
     */
    @Synchronized
    fun install(id: Int) {
        if (installRequestId != 0) {
            return
        }
        installRequestId = id
        installError = ""
        work {
            try {
                installNow(id)
            } catch (e: Exception) {
                installError = e.message ?: "Steam download could not start"
                status = installError
                Log.e("SteamDownload", "Cannot start download for app $id", e)
            } finally {
                // Cleared once installNow returns or throws; after that, the downloading flag
                // blocks another start.
                installRequestId = 0
            }
        }
    }

    /**
     * Runs on the worker. It checks state, resolves metadata, branch, language and depots,
     * prepares the directory, and then starts downloadApp with a listener that reports progress
     * and finalizes.
     */
    private fun installNow(id: Int) {
        val context = app
        if (context == null || !SteamSettings.enabled(context) || gameActive) {
            error("Steam is disabled or paused for a game")
        }
        check(!downloading) { "A Steam download is already active" }
        val installContext = app ?: error("Steam is starting")
        val selectedSession = session ?: error("Steam is starting")
        // Needs state 3, the same signed-in state the observer reports.
        check(selectedSession.state() == 3) { "Sign in first" }
        val metadata = info(id)
        val installName = SteamCatalog.installName(metadata)
        val branch = SteamInstallOptions.branch(installContext, id)
        val language = SteamInstallOptions.language(installContext, id)
        val resolvedDepots = SteamCatalog.depots(metadata, branch, language)
        SteamInstallRecord.directory(installContext.filesDir)
        val directory = SteamStorage.download(installContext, id, installName)
        SteamGoldberg.restore(directory)
        SteamGoldberg.invalidate(directory)
        // The meter gets every resolved depot id and its size, so downloadReading can report
        // combined totals.
        downloadMeter = SteamDownloadMeter(
            resolvedDepots.map(SteamCatalog.Depot::id),
            resolvedDepots.associate { it.id to it.size },
        )
        downloading = true
        downloadId = id
        downloadName = installName
        downloadDone = 0L
        downloadTotal = 0L
        status = "Downloading $installName…"
        DownloadNotifications.update(
            installContext, SteamService.NOTIFICATION_ID, "steam", "Steam", installName, 0, 0, uiStr(R.string.gog_downloading), true
        )
        try {
            selectedSession.downloadApp(
                id,
                resolvedDepots.map(SteamCatalog.Depot::id).toIntArray(),
                resolvedDepots.map(SteamCatalog.Depot::manifest).toLongArray(),
                branch,
                directory.absolutePath,
                false,
                caBundlePath,
                SteamDownloadSettings.network(SteamDownloadSettings.tier(installContext)),
                object : LudashiDownloadListener {
                    override fun onProgress(
                        depotId: Int,
                        depotDone: Long,
                        depotTotal: Long,
                        depotsCompleted: Int,
                        depotsTotal: Int,
                        isVerifying: Boolean,
                    ) {
                        // Progress from a replaced session, or after sign-out, is ignored.
                        if (session !== selectedSession || !signedIn) return
                        downloadMeter?.update(
                            depotId,
                            depotDone,
                            depotTotal,
                            depotsCompleted,
                            isVerifying,
                            SystemClock.elapsedRealtime(),
                        )
                        // The meter's combined reading is preferred; without one, the current
                        // depot's numbers are shown.
                        val reading = downloadReading()
                        downloadDone = reading?.done ?: depotDone
                        downloadTotal = reading?.total ?: depotTotal
                        if (!closing && downloading && !gameActive && downloadId == id) DownloadNotifications.update(
                            installContext, SteamService.NOTIFICATION_ID, "steam", "Steam", installName, downloadDone, downloadTotal, uiStr(if (isVerifying) R.string.steam_download_verifying else R.string.gog_downloading)
                        )
                        // Percent is per depot: 250 of 1000 bytes shows 25%, and with 0 of 3
                        // depots completed the label reads "depot 1/3".
                        val percent = if (depotTotal > 0) depotDone * 100 / depotTotal else 0
                        status = "$installName: depot ${depotsCompleted + 1}/$depotsTotal — $percent%" +
                            if (isVerifying) " (verifying)" else ""
                    }

                    override fun onComplete(
                        success: Boolean,
                        error: String,
                        bytesWritten: Long,
                        depotsCompleted: Int,
                        depotsSkipped: Int,
                    ) {
                        Log.i(
                            "SteamDownload",
                            "app=$id complete=$success bytes=$bytesWritten depots=$depotsCompleted skipped=$depotsSkipped error=$error",
                        )
                        // Finalization runs on the worker so it is ordered with other session
                        // work.
                        work {
                            var installed = false
                            try {
                                if (success) {
                                    // The install record is written only on success, and installed
                                    // becomes true only after that write succeeds.
                                    SteamInstallRecord.write(
                                        installContext.filesDir,
                                        id,
                                        SteamStorage.record(metadata, directory, branch, language),
                                    )
                                    installed = true
                                    SteamGoldberg.invalidate(directory)
                                    main.post { SteamGames.changed() }
                                }
                                status = when {
                                    success -> "$installName installed"
                                    // A failed download while a game runs is reported as paused,
                                    // since beginGame and pauseForCustomGame stop downloads.
                                    gameActive -> "Download paused while the container runs"
                                    else -> "Download failed: $error"
                                }
                            } catch (e: Exception) {
                                Log.e(
                                    "SteamDownload",
                                    "Cannot finalize installation for app $id",
                                    e,
                                )
                                status = "Download failed: ${e.message ?: "Cannot finalize installation"}"
                            } finally {
                                // The download is always marked finished and the meter dropped,
                                // even if finalization failed.
                                downloading = false
                                downloadMeter = null
                                if (!closing) DownloadNotifications.update(
                                    installContext, SteamService.NOTIFICATION_ID, "steam", "Steam", installName, 0, 0, status, true, false
                                )
                            }
                            // After a recorded install, regular files ending in
                            // ".ludashi-original" are deleted without following links. Failures
                            // are only logged.
                            if (installed) {
                                try {
                                    Files.walk(directory.toPath()).use { files ->
                                        files.filter {
                                            Files.isRegularFile(
                                                it,
                                                LinkOption.NOFOLLOW_LINKS,
                                            ) &&
                                                it.fileName.toString().endsWith(".ludashi-original")
                                        }.forEach { Files.deleteIfExists(it) }
                                    }
                                } catch (e: Throwable) {
                                    Log.w(
                                        "SteamDownload",
                                        "Cannot remove original-file backups for app $id",
                                        e,
                                    )
                                }
                            }
                        }
                    }
                },
                SteamDownloadSettings.processing(SteamDownloadSettings.tier(installContext)),
            )
        } catch (e: Exception) {
            // If downloadApp itself throws, the flags are reset here and the error goes back to
            // install.
            downloading = false
            downloadMeter = null
            if (!closing) {
                DownloadNotifications.update(
                    installContext, SteamService.NOTIFICATION_ID, "steam", "Steam", installName, 0, 0, e.message.orEmpty(), true, false
                )
            }
            throw e
        }
    }

    /**
     * Runs on the worker. The listener's onComplete then clears the download state.
     */
    fun cancel() {
        work { session?.cancelDownload() }
    }

    /**
     * Requires no active download or game, and that id matches the remembered paused download.
     */
    fun discardPaused(id: Int) {
        work {
            check(!downloading && !gameActive) { "Pause the download and close the game first" }
            check(downloadId == id && downloadName.isNotBlank()) { "No paused download to remove" }
            val context = app ?: error("Steam is not connected")
            SteamStorage.removePending(context, id, downloadName)
            downloadId = 0
            downloadName = ""
            downloadDone = 0L
            downloadTotal = 0L
            downloadMeter = null
            status = "Paused download removed"
            main.post { SteamGames.changed() }
        }
    }

    /** Removes the paused download the downloads screen shows. */
    fun removeSteamEverywhere() = discardPaused(downloadId)

    /**
     * Null when no download meter exists.
     */
    internal fun downloadReading(): SteamDownloadMeter.Reading? =
        downloadMeter?.read(SystemClock.elapsedRealtime())

    @JvmStatic
    fun pauseForCustomGame(context: Context): Boolean {
        if (app == null || closing || !SteamSettings.enabled(context) || gameActive) {
            return false
        }
        // Not caught: a busy cloud sync stops the launch by throwing.
        check(!SteamNativeCloud.busy) { "Wait for Steam Cloud sync to finish before entering the container" }
        // downloading is cleared at once so beginGame's check passes; the real cancel is queued on
        // the worker.
        if (downloading) {
            downloading = false
            work { session?.cancelDownload() }
        }
        SteamSocial.status.value = uiStr(R.string.steam_friends_empty)
        try {
            beginGame(context)
        } catch (e: Exception) {
            // The launch goes on; the app session is released on the worker afterwards
            gameActive = true
            recoveryBlocked = true
            restoring = false
            main.removeCallbacks(poll)
            main.removeCallbacks(restoreWatch)
            work {
                if (!gameActive) return@work
                val releasedSession = session
                session = null
                releasedSession?.let { obsolete ->
                    obsolete.setStateObserver(null)
                    obsolete.cancelLogin()
                    obsolete.logOffAndDisconnect()
                    obsolete.close()
                }
                connected = false
                signedIn = false
            }
            Log.w("SteamSession", "Custom launch continues; optional Steam pause queued", e)
        }
        return true
    }

    @JvmStatic
    fun beginGame(context: Context) {
        check(SteamSettings.enabled(context)) { "Steam is disabled in Steam / Stores settings" }
        check(!SteamNativeCloud.busy) { "Wait for Steam Cloud sync to finish" }
        check(!downloading && !gameActive) { "Pause the download and close any running Steam game first" }
        gameActive = true
        val done = CountDownLatch(1)
        val failure = AtomicReference<Exception?>()
        work {
            try {
                if (!gameActive) return@work
                recoveryBlocked = true
                restoring = false
                signingIn = false
                main.removeCallbacks(poll)
                main.removeCallbacks(restoreWatch)
                val active = session
                session = null
                active?.also { handle ->
                    handle.setStateObserver(null)
                    handle.cancelLogin()
                    handle.logOffAndDisconnect()
                    handle.close()
                }
                connected = false
                signedIn = false
                status = "Steam app session paused while the game runs"
            } catch (e: Exception) {
                failure.set(e)
            } finally {
                done.countDown()
            }
        }
        // On timeout gameActive is reset before the message is built, so the late worker body
        // returns at its gameActive check.
        check(done.await(15L, TimeUnit.SECONDS)) {
            gameActive = false
            "Could not pause the Steam session in time. Retry after the current request finishes."
        }
        // A failed hand-off brings the app session back through endGame and then throws.
        failure.get()?.let {
            endGame(context)
            error("Could not hand off the Steam session: ${it.message}")
        }
    }

    @JvmStatic
    fun endGame(context: Context) {
        if (!gameActive) return
        gameActive = false
        if (SteamSettings.enabled(context) && SteamCredentials.load(context) != null) {
            app = context.applicationContext
            closing = false
            work {
                if (gameActive || closing || !SteamSettings.enabled(context)) return@work
                recovery.reset()
                recoveryBlocked = false
                restoreDeadline = 0L
                ensurePolling()
                try {
                    replaceSession(context.applicationContext)
                } catch (e: Exception) {
                    restoreFailure(e)
                }
            }
        }
    }

    /**
     * Flags are cleared right away on the calling thread; the native teardown and library reset
     * follow on the worker. Raising generation and authAttempt cancels a queued open and any login
     * callbacks.
     */
    fun close() {
        closing = true
        savedAccount = false
        restoring = false
        recoveryBlocked = true
        generation += 1
        authAttempt += 1
        pendingLogin = null
        guard.cancel()
        signingIn = false
        qrUrl = ""
        signedIn = false
        connected = false
        main.removeCallbacks(poll)
        main.removeCallbacks(restoreWatch)
        restoreDeadline = 0L
        work {
            // Unlike replaceSession, close logs off before disconnecting.
            session?.apply {
                cancelDownload()
                cancelLogin()
                logOffAndDisconnect()
                close()
            }
            session = null
            librarySync.reset()
            licensesReceived = false
            libraryLoading = true
            libraryProgress = 0
            libraryError = ""
            appMetadata.clear()
            library = "{}"
            libraryAccount = 0L
            libraryCacheRestored = false
            libraryCacheSaved = false
            qrUrl = ""
            downloading = false
            status = "Disconnected"
        }
    }

}
