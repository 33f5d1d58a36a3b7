/*
 * Runs a GPU compatibility check and a three-test suite in a separate bound worker service, shows
 * the progress in a Compose screen and keeps a history of suite results in shared preferences.
 * request binds the worker and sends a CHECK or RUN message carrying the current request id and
 * driver name. The worker's replies come back through the response Messenger on the main thread,
 * where they update the observable state that the screen reads. Each request increments requestId,
 * and every callback, reply and timeout compares its captured id against it, so only the latest
 * request can change state.
 */
package com.caltania.cmod.ui.settings

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import com.caltania.cmod.R
import com.caltania.cmod.ui.applyAppFullscreen
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class GpuTestsActivity : AppCompatActivity() {
    /**
     * Holds the JSON history array under one key; onCreate reads it and saveResult rewrites it.
     */
    private val historyPref by lazy { getSharedPreferences("caltania_labs_gpu_tests", MODE_PRIVATE) }
    /**
     * Newest result first, capped at 60 entries by saveResult.
     */
    internal var history by mutableStateOf<List<GpuResult>>(emptyList())
        private set
    internal var previewPath by mutableStateOf<String?>(null)
        private set
    /**
     * Incremented on every preview, so the screen can react even when the same path arrives twice.
     */
    internal var previewTick by mutableStateOf(0)
        private set

    /**
     * Skips any entry that is not an object, has a blank driver, or lacks two three-element arrays
     * of positive finite numbers; any parse exception yields an empty history.
     */
    private fun readHistory(): List<GpuResult> = try {
        val root = JSONArray(historyPref.getString("gpu_suite_v3", "[]")!!)
        buildList {
            for (index in 0 until root.length()) {
                val item = root.optJSONObject(index) ?: continue
                val driver = item.optString("driver", "")
                val median = item.optJSONArray("medians") ?: continue
                val p95 = item.optJSONArray("") ?: continue
                if (driver.isBlank() || median.length() != 3 || p95.length() != 3) continue
                // A missing or non-numeric element becomes -1.0 here, which the positivity check
                // below rejects.
                val medianValues = List(3) { median.optDouble(it, -1.0) }
                val p95Values = List(3) { p95.optDouble(it, -1.0) }
                if ((medianValues + p95Values).any { it.isInfinite() || it.isNaN() || it <= 0.0 }) continue
                add(GpuResult(driver, medianValues, p95Values, item.optInt("samples", 0), item.optLong("time", 0L)))
            }
        }
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Expects tab-separated tokens: "SUITE3" at 0, medians at 1, 3 and 5, p95 values at 2, 4 and
     * 6, sample count at 7, "3" at 8, and at least 10 tokens in all.
     */
    private fun saveResult(line: String) {
        val tokens = line.split('\t')
        if (tokens.size < 10 || tokens[0] != "SUITE3" || tokens[8] != "3") return
        // The return inside this inline lambda leaves saveResult itself, so any unparsable number
        // discards the whole line.
        val median = listOf(1, 3, 5).map { tokens[it].toDoubleOrNull() ?: return }
        val p95 = listOf(2, 4, 6).map { tokens[it].toDoubleOrNull() ?: return }
        val samples = tokens[7].toIntOrNull() ?: return
        if (samples < 16 || (median + p95).any { it.isInfinite() || it.isNaN() || it <= 0.0 }) return
        // Stored under the currently selected driver; with 60 entries already stored, the new one
        // makes 61 and take drops the oldest.
        val updated = (listOf(GpuResult(driver, median, p95, samples, System.currentTimeMillis())) + history).take(60)
        val root = JSONArray()
        updated.forEach {
            root.put(JSONObject().put("driver", it.driver).put("medians", JSONArray(it.median)).put("", JSONArray(it.p95)).put("samples", it.samples).put("time", it.timestamp))
        }
        historyPref.edit().putString("gpu_suite_v3", root.toString()).apply()
        history = updated
    }

    /**
     * "System" comes first, then the case-insensitively sorted subfolders that contain meta.json;
     * distinct drops a folder literally named "System". Because the list is computed lazily once,
     * folders added later appear only in a new activity instance.
     */
    internal val availableDrivers: List<String> by lazy {
        val root = File(filesDir, "contents/adrenotools")
        val list = root.listFiles()
            ?.filter { it.isDirectory && File(it, "meta.json").isFile }
            ?.map { it.name }
            .orEmpty()
        (listOf("System") + list.sortedWith(String.CASE_INSENSITIVE_ORDER)).distinct()
    }
    internal var driver by mutableStateOf("System")
    internal var status by mutableStateOf(uiStr(R.string.ui_not_yet_checked))
        private set
    internal var running by mutableStateOf(false)
        private set
    internal var ready by mutableStateOf(false)
    internal var result by mutableStateOf<String?>(null)
        private set
    /**
     * Set from STARTED and used by the timeout to kill the worker; zero means unknown.
     */
    private var workerPid = 0
    private var connection: ServiceConnection? = null
    private var requestId = 0
    private val timer = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper, so state writes happen on the UI thread; returning true marks each
     * message as handled.
     */
    private val response = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.data.getInt("", -1) != requestId) return@Handler true
        when (message.what) {
            // The worker reports its process id
            GpuTestWorkerService.STARTED -> workerPid = message.arg1
            GpuTestWorkerService.FINISHED -> {
                val answer = message.data.getString("answer") ?: ""
                // Clearing running makes the pending timeout and the disconnect callbacks, which
                // all check it, do nothing.
                running = false
                workerPid = 0
                unbind()
                when {
                    answer.startsWith("READY\t") -> {
                        val fields = answer.split('\t')
                        ready = true
                        // The third tab field is shown after the label, or "?" when absent.
                        status = uiStr(R.string.ui_ready_vulkan) + fields.getOrElse(2) { "?" }
                    }
                    answer.startsWith("SUITE3\t") -> {
                        ready = true
                        result = answer
                        status = uiStr(R.string.ui_completed_3_tests)
                        // The result is shown even if saveResult rejects the line, which then adds
                        // nothing to history.
                        saveResult(answer)
                    }
                    else -> {
                        ready = false
                        result = null
                        // Any other answer counts as failure; an empty text after the prefix is
                        // stripped falls back to the generic message.
                        status = answer.removePrefix("ERROR\t").ifEmpty { uiStr(R.string.ui_driver_unavailable) }
                    }
                }
            }
            // Missing or empty paths are ignored.
            GpuTestWorkerService.PREVIEW -> message.data.getString("path")?.takeIf(String::isNotEmpty)?.let {
                previewPath = it
                previewTick++
            }
        }
        true
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAppFullscreen(this)
        // Loaded before composition so the first frame already shows the history.
        history = readHistory()
        val frame = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(frame)
        ComposeView(this).also { compose ->
            compose.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            compose.setContent {
                WinZTheme {
                    GpuTestScreen(
                        availableDrivers,
                        driver,
                        status,
                        running,
                        ready,
                        result,
                        history,
                        previewPath,
                        previewTick,
                        { finish() },
                        {
                            // Picking a driver clears readiness and the result, then rechecks
                            // compatibility with that driver.
                            driver = it
                            ready = false
                            result = null
                            request(true)
                        },
                        {
                            // A run is allowed only after a successful check and while nothing is
                            // running; the last lambda repeats the check.
                            if (ready && !running) request(false)
                        }
                    ) { request(true) }
                }
            }
            frame.addView(compose, FrameLayout.LayoutParams(-1, -1))
        }
        request(true)
    }

    /**
     * An IllegalArgumentException from an unregistered connection is swallowed, and the reference
     * is cleared either way.
     */
    private fun unbind() {
        connection?.let {
            try {
                unbindService(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        connection = null
    }

    /**
     * A check clears the preview and readiness and times out after 12 seconds; a run keeps
     * readiness and times out after 30 seconds. The previous binding is dropped and the id bumped
     * first, so its callbacks become stale.
     */
    internal fun request(check: Boolean) {
        unbind()
        val id = ++requestId
        running = true
        workerPid = 0
        result = null
        if (check) previewPath = null
        if (check) {
            ready = false
            status = uiStr(R.string.ui_checking_vulkan_device_compatibility)
        }
        else status = uiStr(R.string.ui_running_3_gpu_tests)
        val created = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // A connection belonging to an outdated request sends nothing.
                if (id != requestId) return
                try {
                    val message = Message.obtain(null, if (check) GpuTestWorkerService.CHECK else GpuTestWorkerService.RUN)
                    // The driver is read when the connection arrives, not when the request began.
                    message.data = Bundle().apply { putInt("", id); putString("driver", driver) }
                    message.replyTo = response
                    Messenger(service).send(message)
                } catch (_: RemoteException) {
                    fail(id, uiStr(R.string.ui_cannot_contact_gpu_test_worker))
                }
            }
            override fun onServiceDisconnected(name: ComponentName) {
                // Reported only while this request is current and still running.
                if (id == requestId && running) fail(id, uiStr(R.string.ui_gpu_driver_crashed_or_exited))
            }
            override fun onBindingDied(name: ComponentName) {
                if (id == requestId && running) fail(id, uiStr(R.string.ui_gpu_test_worker_binding_failed))
            }
        }
        connection = created
        // When binding fails, the request ends at once and no timeout is posted.
        if (!bindService(Intent(this, GpuTestWorkerService::class.java), created, BIND_AUTO_CREATE)) {
            fail(id, uiStr(R.string.ui_could_not_start_gpu_test_worker))
            return
        }
        // Give up on a hung driver and kill the worker process
        timer.postDelayed({
            // Acts only if this request is still current and running.
            if (id == requestId && running) {
                // Captured before fail resets workerPid to zero; the kill is skipped when the pid
                // is unknown or is this app's own process.
                val pid = workerPid
                fail(id, uiStr(R.string.ui_vulkan_driver_timed_out))
                if (pid > 0 && pid != Process.myPid()) Process.killProcess(pid)
            }
        }, if (check) 12_000L else 30_000L)
    }

    internal fun fail(id: Int, message: String) {
        // Outdated ids are ignored, so a late failure cannot overwrite a newer request's state.
        if (id != requestId) return
        running = false
        ready = false
        result = null
        workerPid = 0
        status = message
        unbind()
    }

    override fun onDestroy() {
        // Bumping the id makes a pending timeout or late reply after destruction a no-op.
        requestId++
        unbind()
        super.onDestroy()
    }
}
