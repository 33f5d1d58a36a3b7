/*
 * Runs one container session as an activity. onCreate resolves the container from the intent,
 * claims its session gate, builds the X11 input proxy and its native view, wires the sidebar
 * panels, starts the environment components and attaches the modern sidebar, in that order because
 * each later step uses the views and proxy made earlier. Touch input and pointer motion feed the
 * magnifier transform on the display view. A self-reposting runnable on the drawer refreshes the
 * runtime status rows once a second while the sidebar asks for them. stopSession releases
 * everything once: it is guarded by sessionId and reached from exit() and onDestroy.
 */
package com.caltania.cmod

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.core.KeyValueSet
import com.caltania.cmod.renderer.MagnifierPan
import com.caltania.cmod.ui.DebugLogDialogHost
import com.caltania.cmod.ui.DebugLogState
import com.caltania.cmod.ui.FpsLimiterControl
import com.caltania.cmod.ui.ModernSidebarController
import com.caltania.cmod.ui.ModernSidebarHost
import com.caltania.cmod.ui.UiStrings
import com.caltania.cmod.widget.CaltaniaHUD
import com.caltania.cmod.widget.FrameRating
import com.caltania.cmod.widget.NativeX11InputProxy
import com.caltania.cmod.widget.NativeX11View
import com.caltania.cmod.widget.SeekBar
import com.caltania.cmod.widget.gpu.KgslLoadFallback
import com.caltania.cmod.xconnector.UnixSocketConfig
import com.caltania.cmod.xenvironment.ImageFs
import com.caltania.cmod.xenvironment.XEnvironment
import com.caltania.cmod.xenvironment.components.ALSAComponent
import com.caltania.cmod.xenvironment.components.NativeX11Component
import com.caltania.cmod.xenvironment.components.SysVSharedMemoryComponent
import com.caltania.cmod.xserver.Pointer
import com.caltania.cmod.xserver.ScreenInfo
import java.io.File

/**
 * Runs a container: started with the extra container_id (and shortcut_path/shortcut_name for a
 * game), it registers the session, shows the native X11 display with its HUD, starts the
 * environment components and hosts the in-game sidebar in a drawer that Back opens and closes.
 */
open class XServerDisplayActivity : AppCompatActivity() {
    /**
     * Holds the claimed container id while a session runs and -1 otherwise; lifecycle callbacks
     * and stopSession test it so a refused launch touches nothing.
     */
    private var sessionId = -1
    private lateinit var container: Container
    private var shortcut: Shortcut? = null
    private lateinit var xServer: NativeX11InputProxy
    private lateinit var xServerView: NativeX11View
    private lateinit var drawer: DrawerLayout
    private lateinit var hudHost: FrameLayout
    private var environment: XEnvironment? = null
    private var sidebar: ModernSidebarController? = null
    private val debugLog = DebugLogState()
    private var debugLogView: View? = null
    private val magnifierPan = MagnifierPan()
    /**
     * The user's pause from the sidebar, kept apart from lifecycle pauses so onResume does not
     * restart a display the user paused.
     */
    private var paused = false
    /**
     * Keeps statusPoll from being posted twice when the sidebar asks for status repeatedly.
     */
    private var statusRequested = false
    /**
     * Reposts itself on the drawer's handler every 1000 ms until cancelSidebarRuntimeStatus
     * removes it.
     */
    private val statusPoll = object : Runnable {
        override fun run() {
            updateRuntimeStatus()
            drawer.postDelayed(this, 1000L)
        }
    }

    /** Name, value and state ("active", "warning" or other) of each runtime status row. */
    var sidebarRuntimeStatusRows: Array<Array<String>> = emptyArray()
        private set

    /** 0 fit, 1 stretch, 2 soft (filtered) stretch. */
    var sidebarDisplayMode = 0
        set(value) {
            // Mode 0 gives stretch 0 and filter 0, mode 1 gives stretch 1 and filter 0, and mode 2
            // gives stretch 1 and filter 1.
            field = value
            xServerView.setStretchMode(if (value == 0) 0 else 1)
            xServerView.setFilterMode(if (value == 2) 1 else 0)
        }

    /** DisplayX always presents with nearest filtering, so it has no soft stretch. */
    val isSidebarSoftStretchSupported: Boolean
        get() = xServerView.backendName != "DisplayX"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiStrings.install(this)
        // A missing extra reads as 0, which then goes through the same container lookup as any
        // other id.
        val id = intent.getIntExtra("container_id", 0)
        // refuse returns Unit, so this shows the toast, finishes and leaves onCreate with
        // sessionId still -1 and the views never created.
        container = ContainerManager(this).getContainerById(id) ?: return refuse(R.string.invalid_container)
        // sessionId is set only after the gate accepts, so stopSession never releases a gate this
        // activity did not claim.
        if (!ContainerSessionGate.start(id)) return refuse(R.string.storage_busy)
        sessionId = id
        shortcut = intent.getStringExtra("shortcut_path")?.let { Shortcut(container, File(it)) }
        // Title falls back from the explicit shortcut_name to the shortcut's name and then to the
        // container's name.
        title = intent.getStringExtra("shortcut_name") ?: shortcut?.name ?: container.name
        // The file manager runs a plain file by its path (exec_path) instead of a shortcut.
        val program = shortcut?.file?.path ?: intent.getStringExtra("exec_path")
        log("Starting ${container.name} (container ${container.id})${program?.let { ": $it" } ?: ""}")
        setContentView(R.layout.xserver_display_activity)
        drawer = findViewById(R.id.DrawerLayout)
        // The display view goes in at index 0 of this frame, and HUD views are layered after it,
        // which showHud relies on.
        hudHost = drawer.getChildAt(0) as FrameLayout
        // createDisplay must run first because setupPanels and startEnvironment both use xServer
        // and xServerView.
        createDisplay()
        setupPanels()
        startEnvironment()
        // sidebar stays null until here, so the drawer listener and other callbacks reach it
        // through safe calls.
        sidebar = ModernSidebarHost.attach(this)
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                sidebar?.onOpened(paused)
            }

            override fun onDrawerClosed(drawerView: View) {
                sidebar?.onClosed()
            }
        })
        // Back toggles the drawer without animation and never finishes the activity; leaving goes
        // through exit().
        onBackPressedDispatcher.addCallback(this) {
            if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START, false) else drawer.openDrawer(GravityCompat.START, false)
        }
    }

    private fun refuse(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createDisplay() {
        // useDisplayX takes precedence and gives backend 2; otherwise a native renderer gives 1,
        // and anything else gives 0.
        val backend = if (container.useDisplayX) 2 else if (container.isRendererNative) 1 else 0
        xServer = NativeX11InputProxy(ScreenInfo(container.screenSize), KeyValueSet(container.getExtra("xserverOptions")))
        xServerView = NativeX11View(this, xServer, false, filesDir.path, cacheDir.path,
            applicationInfo.nativeLibraryDir.orEmpty(), applicationInfo.targetSdkVersion, false, backend, 6)
        hudHost.addView(xServerView)
        xServerView.setReadyCallback { log("Display ready (${xServerView.backendName}, ${xServer.screenInfo})") }
        // Touches place the X pointer, scaled from the view to the X screen.
        xServerView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                // The view coordinate is scaled to the X screen and truncated. For example, a 1000
                // px wide view over a 1280 wide screen maps a touch at x 500 to 500 × 1280 / 1000
                // = 640. Other actions are ignored, but the listener still consumes them.
                xServer.injectPointerWarp((event.x * xServer.screenInfo.width / view.width).toInt(), (event.y * xServer.screenInfo.height / view.height).toInt())
            }
            true
        }
        xServer.pointer.addOnPointerMotionListener(object : Pointer.OnPointerMotionListener {
            // Every pointer move re-runs the magnifier pan so a zoomed view follows the pointer.
            override fun onPointerMove(x: Short, y: Short) = updateMagnifier()
            override fun onPointerButtonPress(button: Pointer.Button) {}
            override fun onPointerButtonRelease(button: Pointer.Button) {}
        })
    }

    /** Fills the sidebar's legacy panels with the controls that act on this display. */
    private fun setupPanels() {
        findViewById<View>(R.id.BTItemPause).setOnClickListener { togglePause() }
        findViewById<View>(R.id.BTItemExit).setOnClickListener { exit() }
        findViewById<View>(R.id.main_menu_logs).setOnClickListener { showDebugLog() }
        // The zoom slider spans 1 to 3 and starts at 1, which means no magnification.
        findViewById<LinearLayout>(R.id.LLSubScreen).addView(SeekBar(this).apply {
            minValue = 1f
            maxValue = 3f
            value = 1f
            onValueChangeListener = SeekBar.OnValueChangeListener { _, value, _ -> setMagnifierZoom(value) }
        })
        // The profile spinner lists only the disabled entry.
        findViewById<Spinner>(R.id.SPInputControlsProfile).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, listOf(getString(R.string.sidebar_disabled_profile)))
        findViewById<CompoundButton>(R.id.main_menu_relative_mouse_movement).setOnCheckedChangeListener { _, checked ->
            xServer.setRelativeMouseMovement(checked)
        }
        val hudPanel = findViewById<LinearLayout>(R.id.LLSubFPS)
        val hudEnabled = hudPanel.getChildAt(0) as CompoundButton
        val modernHud = hudPanel.findViewWithTag<ViewGroup>("winz-hud-options-v2").getChildAt(0) as CompoundButton
        // Both switches share this lambda, so either change rebuilds the HUD from the current
        // state of both.
        val showHud = { showHud(hudEnabled.isChecked, modernHud.isChecked) }
        hudEnabled.setOnCheckedChangeListener { _, _ -> showHud() }
        modernHud.setOnCheckedChangeListener { _, _ -> showHud() }
        // Inserted at index 1, directly after the HUD enable switch.
        hudPanel.addView(FpsLimiterControl(this, xServerView), 1)
        // Applies the switches' initial state once at startup.
        showHud()
    }

    private fun showHud(enabled: Boolean, modern: Boolean) {
        // Drops every view after the display at index 0, which is any previous HUD. When only the
        // display is present, the count is 0 and nothing is removed.
        hudHost.removeViews(1, hudHost.childCount - 1)
        if (!enabled) return xServerView.setHudMode(0)
        val hud = if (modern) CaltaniaHUD(this) else FrameRating(this)
        hudHost.addView(hud, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // The new HUD is handed to the view, which feeds it frame data.
        xServerView.setFrameRating(hud)
    }

    private fun startEnvironment() {
        val imageFs = ImageFs.find(this)
        val environment = XEnvironment(imageFs)
        // The shared-memory component gets a Unix socket created under the image root.
        environment.addComponent(SysVSharedMemoryComponent(xServer, UnixSocketConfig.createSocket(imageFs.rootDir.path, UnixSocketConfig.SYSVSHM_SERVER_PATH)))
        environment.addComponent(ALSAComponent(this, imageFs))
        environment.addComponent(NativeX11Component(xServerView))
        // Stored before starting, so stopSession stops the components even when startup threw.
        this.environment = environment
        try {
            environment.startEnvironmentComponents()
            log("Environment started in ${imageFs.rootDir}")
        } catch (e: RuntimeException) {
            log("Environment failed: ${e.message}")
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    fun setMagnifierZoom(zoom: Float) {
        xServerView.setMagnifierZoom(zoom)
        updateMagnifier()
    }

    /** Scales the display by the magnifier zoom, panned so the pointer stays in view. */
    private fun updateMagnifier() {
        val zoom = xServerView.magnifierZoom
        val width = xServerView.width
        val height = xServerView.height
        // The pointer is mapped from X coordinates to view pixels. For example, x 640 on a 1280
        // wide screen in a 1000 px wide view gives 500.
        magnifierPan.update(xServer.pointer.x * width.toFloat() / xServer.screenInfo.width,
            xServer.pointer.y * height.toFloat() / xServer.screenInfo.height, width, height, zoom)
        // A top-left pivot makes the negative translation by the pan select the visible region of
        // the scaled view.
        xServerView.pivotX = 0f
        xServerView.pivotY = 0f
        xServerView.scaleX = zoom
        xServerView.scaleY = zoom
        xServerView.translationX = -magnifierPan.panX()
        xServerView.translationY = -magnifierPan.panY()
    }

    private fun togglePause() {
        paused = !paused
        if (paused) xServerView.onPause() else xServerView.onResume()
        log(if (paused) "Paused" else "Resumed")
        // Refreshes the status rows at once instead of waiting for the next poll.
        updateRuntimeStatus()
    }

    private fun showDebugLog() {
        // Only one log dialog at a time; the dismiss callback clears the reference so it can open
        // again.
        if (debugLogView != null) return
        drawer.closeDrawer(GravityCompat.START, false)
        debugLogView = DebugLogDialogHost.show(this, debugLog) { debugLogView = null }
    }

    private fun log(line: String) {
        Log.i(TAG, line)
        // Each line goes both to logcat and to the in-app log shown by showDebugLog.
        debugLog.append(line)
    }

    fun requestSidebarRuntimeStatus() {
        if (statusRequested) return
        statusRequested = true
        // post runs the first update on the next loop pass; after that, statusPoll reschedules
        // itself.
        drawer.post(statusPoll)
    }

    fun cancelSidebarRuntimeStatus() {
        statusRequested = false
        drawer.removeCallbacks(statusPoll)
    }

    private fun updateRuntimeStatus() {
        // A null GPU reading shows "—" with state "idle".
        val gpu = KgslLoadFallback.busyPercent()
        sidebarRuntimeStatusRows = arrayOf(
            arrayOf(getString(R.string.container), container.name, "active"),
            arrayOf(getString(R.string.ui_renderer), xServerView.backendName, "active"),
            arrayOf(getString(R.string.ui_display_server), "X11 ${xServer.screenInfo}", "active"),
            arrayOf("GPU", gpu?.let { "$it%" } ?: "—", if (gpu != null) "active" else "idle"),
            arrayOf(title.toString(), getString(if (paused) R.string.pause else R.string.ui_running), if (paused) "warning" else "active"),
        )
        // Tells the sidebar to re-read sidebarRuntimeStatusRows.
        sidebar?.onRuntimeStatusChanged()
    }

    /** The renderer name the HUD shows when the display reports none: the display backend. */
    fun getHudGraphicsFallback(): String = xServerView.backendName

    /** A window of another Android task was mapped on the display: bring that task to the front. */
    fun assignNativeTaskAffinity(taskId: Int, componentPackage: String, force: Boolean) {
        // Only this app's own tasks are searched; an unknown id returns without logging.
        val task = getSystemService(ActivityManager::class.java).appTasks.firstOrNull { it.taskInfo.taskId == taskId } ?: return
        // The task comes forward when forced or when its base activity belongs to
        // componentPackage; otherwise it is only logged.
        if (force || task.taskInfo.baseActivity?.packageName == componentPackage) task.moveToFront()
        log("Task $taskId ($componentPackage) mapped")
    }

    fun exitSteamLaunchFailure() = exit()

    private fun exit() {
        stopSession()
        finish()
    }

    private fun stopSession() {
        // Resetting sessionId at the end makes this run once, though exit() and then onDestroy
        // both call it.
        if (sessionId < 0) return
        // The status poll and components stop before the gate is released, so the container
        // becomes editable only after its session has shut down.
        cancelSidebarRuntimeStatus()
        environment?.stopEnvironmentComponents()
        KgslLoadFallback.stop()
        ContainerSessionGate.stop(sessionId)
        log("Session of container $sessionId ended")
        sessionId = -1
    }

    override fun onPause() {
        super.onPause()
        // A user pause has already paused the view, so the lifecycle pause and resume skip it
        // then, and also skip it when no session started.
        if (sessionId >= 0 && !paused) xServerView.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (sessionId >= 0 && !paused) xServerView.onResume()
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // The string cache is cleared before the sidebar re-reads its labels for the new locale.
        UiStrings.invalidate()
        sidebar?.onLocaleChanged()
    }

    override fun onDestroy() {
        stopSession()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "XServerDisplay"
    }
}
