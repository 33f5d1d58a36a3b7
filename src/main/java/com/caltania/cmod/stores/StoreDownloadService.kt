/*
 * Runs one store game download as a foreground service: it checks the intent extras, then a
 * coroutine fetches the chosen upload, extracts it into a staging folder and publishes it into a
 * container. Progress goes into the shared StoreSessions state for the store and into one
 * notification, while StoreTransfers records each stage so the transfer can later show as
 * preparing, downloading, paused, failed or completed. Only one job runs at a time, and a second
 * start while one is active just sets an error on that store's state. Network and cancellation
 * checks sit between the transfer, extract and publish stages, and the finally block always clears
 * busy and stops the service.
 */
package com.caltania.cmod.stores

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.caltania.cmod.R
import java.io.File
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.extension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class StoreDownloadService : Service() {
    companion object {
        private const val NOTIFICATION_ID = 312
    }

    /**
     * SupervisorJob keeps a failed download from cancelling the scope itself, and Dispatchers.IO
     * suits the file and network work; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The running download, checked in onStartCommand to turn away overlapping requests and
     * cancelled in onDestroy.
     */
    private var job: Job? = null
    /**
     * Store of the last accepted request, which onDestroy uses to decide whether to cancel its
     * session.
     */
    private var store: LudashiStore? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
        DownloadNotifications.channel(this, "store-downloads")
        // The service enters the foreground with a generic notification before any intent is read,
        // and each accepted request replaces it with the store's title.
        startForeground(NOTIFICATION_ID, DownloadNotifications.build(this, "store-downloads", "itch.io", getString(R.string.gog_preparing)))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val target = LudashiStore.find(intent?.getStringExtra("store"))
        val data = intent?.getStringExtra("game")
        // A missing or unknown store, or missing game JSON, stops the service without touching any
        // session.
        if (target == null || data == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Only true while a job exists and has not finished, so a null job or a completed one lets
        // the new request through.
        if (job?.isCompleted == false) {
            StoreSessions.state(target).update {
                it.copy(error = "Another store download is active. Finish or cancel it first.")
            }
            return START_NOT_STICKY
        }
        store = target
        startForeground(NOTIFICATION_ID, DownloadNotifications.build(this, "store-downloads", target.title, getString(R.string.gog_preparing)))
        StoreSessions.cancel(target)
        StoreSessions.fresh(target)
        val container = intent.getIntExtra("container", 0)
        // A blank upload extra counts as none, and malformed JSON also becomes null, which later
        // fails inside the try with "Choose a Windows download" and is saved as a failed transfer.
        val uploadRaw = intent.getStringExtra("upload")?.ifBlank { null }
        val uploadData = uploadRaw?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }
        val game = runCatching { StoreGame.parse(JSONObject(data)) }.getOrNull()
        // A game from another store, or a container id of 0 or less, stops only this start id,
        // after the session has already been reset above.
        if (game == null || game.store != target || container <= 0) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        job = scope.launch(StoreSessions.operation(target)) {
            val state = StoreSessions.state(target)
            // The random UUID gives every attempt its own folders, so retrying the same game never
            // reuses an older attempt's staging or download path.
            val access = File(filesDir, "store-transfers/${target.id}-${game.key}-${UUID.randomUUID()}")
            access.mkdirs()
            val staging = File(access, "payload")
            val directory = File(StoreDownloadPreferences.folder(this@StoreDownloadService, target.id), access.name)
            staging.deleteRecursively()
            staging.mkdirs()
            directory.mkdirs()
            state.update {
                it.copy(
                    error = "",
                    busy = true,
                    active = game.id,
                    stage = getString(R.string.gog_preparing),
                    done = 0,
                    total = 0,
                    speed = 0,
                )
            }
            DownloadNotifications.update(this@StoreDownloadService, NOTIFICATION_ID, "store-downloads", target.title, game.title, 0, 0, state.value.stage, true)
            StoreTransfers.save(this@StoreDownloadService, game, "preparing", 0, 0, container, uploadData?.toString().orEmpty())
            // The timestamps start at 0, so the first progress callback always updates the state
            // and saves the transfer.
            var meter = TransferMeter()
            var lastUpdate = 0L
            var lastPersisted = 0L
            try {
                StoreNetwork.check(this@StoreDownloadService, target)
                val selection = uploadData ?: error("Choose a Windows download")
                val upload = StoreUpload(selection.getString("id"), selection.getString("name"), selection.optLong("size"))
                val request = ItchConnector.file(this@StoreDownloadService, game, upload)
                val name = upload.name
                // Reject names that could escape the download folder.
                require(name.isNotBlank() && name.none { it in "/\\\r\n\u0000" } && name !in listOf(".", ".."))
                val output = File(directory, name)
                state.update {
                    it.copy(
                        stage = getString(R.string.gog_downloading),
                        total = upload.size,
                    )
                }
                // Only names ending in exe, compared case-insensitively, pass archiveValidated =
                // false; for example "setup.EXE" gives false and "game.zip" gives true.
                StoreNetwork.transfer(this@StoreDownloadService, target, request, output, archiveValidated = !output.extension.equals("exe", true)) {
                    val speed = meter.update(it)
                    val now = SystemClock.elapsedRealtime()
                    // The state updates at most every 200 ms and the saved transfer every 1000 ms,
                    // while the notification updates on every callback.
                    if (now - lastUpdate >= 200L) {
                        state.update { snapshot ->
                            snapshot.copy(
                                done = it,
                                speed = speed,
                            )
                        }
                        lastUpdate = now
                    }
                    DownloadNotifications.update(
                        this@StoreDownloadService,
                        NOTIFICATION_ID,
                        "store-downloads",
                        target.title,
                        game.title,
                        it,
                        state.value.total,
                        state.value.stage,
                    )
                    if (now - lastPersisted >= 1_000L) {
                        StoreTransfers.save(this@StoreDownloadService, game, "downloading", it, state.value.total, container, uploadData?.toString().orEmpty())
                        lastPersisted = now
                    }
                }
                // If the job was cancelled during the transfer, ensureActive throws here, and the
                // catch below records it like any other exception.
                ensureActive()
                StoreNetwork.check(this@StoreDownloadService, target)
                state.update { it.copy(stage = getString(R.string.gog_extracting), speed = 0) }
                DownloadNotifications.update(this@StoreDownloadService, NOTIFICATION_ID, "store-downloads", target.title, game.title, 0, 0, state.value.stage, true)
                StoreInstalls.extract(this@StoreDownloadService, target, output, staging)
                ensureActive()
                StoreNetwork.check(this@StoreDownloadService, target)
                state.update { it.copy(stage = getString(R.string.gog_extracting), speed = 0) }
                StoreTransfers.save(this@StoreDownloadService, game, "installing", state.value.done, state.value.total, container, uploadData?.toString().orEmpty())
                StoreInstalls.publish(this@StoreDownloadService, game, staging, container)
                StoreTransfers.save(this@StoreDownloadService, game, "completed", state.value.total, state.value.total, container, uploadData?.toString().orEmpty())
            } catch (error: Exception) {
                // A global pause, or a session that is no longer live, counts as paused, saved
                // with an empty message so the UI shows no error.
                val paused = StoreSessions.paused || !StoreSessions.live(target)
                val message = if (paused) "" else error.message ?: "Store download failed"
                StoreTransfers.save(
                    this@StoreDownloadService,
                    game,
                    if (paused) "paused" else "failed",
                    state.value.done,
                    state.value.total,
                    container,
                    uploadData?.toString().orEmpty(),
                    message,
                )
                state.update {
                    it.copy(error = message)
                }
            } finally {
                // This runs after success as well as failure, so both the per-attempt folder and
                // its twin in the download folder are always handed to discard.
                StoreSessions.discard(access)
                StoreSessions.discard(directory)
                state.update {
                    it.copy(
                        busy = false,
                        stage = "",
                    )
                }
                StoreNetwork.stopIfIdle(target)
                // The notification is removed and only this start id is stopped, so a newer start
                // id keeps the service alive.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        val finished = store
        if (finished != null) {
            // A state still marked busy means a download was cut off, so its session is cancelled;
            // otherwise only the idle network is stopped.
            if (StoreSessions.state(finished).value.busy) {
                StoreSessions.cancel(finished)
            } else {
                StoreNetwork.stopIfIdle(finished)
            }
        }
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?) = null
}
