/*
 * Hosts a native X11 session behind an opaque long handle, created in the constructor and released
 * once by close(). Android surface changes, display refresh rates, pointer and keyboard input, HUD
 * sampling and visual and frame-generation settings are all passed to that session through static
 * native calls. Every native call first checks that the handle is nonzero, and most entry points
 * synchronize on the view, so main-thread callbacks, input listeners and polling runnables share
 * one lock. Three runnables poll the native side every 100 ms on the view's handler: one until
 * startup content or an error appears, one for HUD data, and one while frame generation is
 * requested or active. The expected order is construction, then start(), then onPause()/onResume()
 * pairs, and finally close(), which is idempotent.
 */
package com.caltania.cmod.widget;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.caltania.cmod.XServerDisplayActivity;
import com.caltania.cmod.lsfg.LosslessScaling;
import com.caltania.cmod.renderer.GPUImage;
import com.caltania.cmod.xserver.Drawable;
import com.caltania.cmod.xserver.Keyboard;
import com.caltania.cmod.xserver.Pointer;
import com.caltania.cmod.xserver.Window;
import com.caltania.cmod.xserver.XServer;

import java.io.File;
import java.util.Collections;
import java.util.TreeSet;

public final class NativeX11View extends XServerRendererView
        implements SurfaceHolder.Callback, Pointer.OnPointerMotionListener, Keyboard.OnKeyboardListener,
        VulkanRendererControls {
    private static final String TAG = "LudashiX11";
    /**
     * Backend ids are passed to nativeCreate; the constructor maps any other value to
     * BACKEND_VULKAN, and setHudMode reuses BACKEND_EGL and BACKEND_DISPLAYX as HUD modes.
     */
    private static final int BACKEND_VULKAN = 0;
    private static final int BACKEND_EGL = 1;
    private static final int BACKEND_DISPLAYX = 2;
    /**
     * Type codes passed to nativeInput. The meaning of its two int arguments depends on the type:
     * coordinates for pointer moves, code plus 1/0 press flag for buttons and keys, a delta for
     * relative moves, and 1/0 for raw input.
     */
    private static final int INPUT_POINTER = 0;
    private static final int INPUT_BUTTON = 1;
    private static final int INPUT_KEY = 2;
    private static final int INPUT_MOVE_RELATIVE = 3;
    private static final int INPUT_WARP_POINTER = 4;
    private static final int INPUT_RAW_ENABLED = 5;
    /**
     * Filter ids sent in nativeVisualOptions; setFilterMode clamps Vulkan values to the range
     * FILTER_NEAREST..FILTER_CAS.
     */
    private static final int FILTER_NEAREST = 0;
    private static final int FILTER_LINEAR = 1;
    private static final int FILTER_CAS = 5;
    /**
     * Zero doubles as "HUD off" for hudMode and as the postFX value used on non-Vulkan backends.
     */
    private static final int UNSET = 0;

    static {
        // Runs when the class initializes, so the native methods below resolve before any instance
        // calls them.
        System.loadLibrary("ludashix11");
    }

    private final DisplayManager displayManager;
    private final boolean highRefreshRate;
    private final int backend;
    /**
     * Declared as Object and cast only behind an SDK 33 check, because the Choreographer vsync
     * callback API it wraps exists from API 33.
     */
    private Object displayTimeline;
    private Runnable readyCallback;
    private boolean diagnosticsEnabled;
    /**
     * The last surface and rate passed to setFrameRate; updateOptions votes again only when either
     * one differs, and surfaceDestroyed clears both so a new surface always gets a vote.
     */
    private Surface votedSurface;
    private float votedRate;
    /**
     * A handle of 0 means there is no session. visualRevision is the value returned by the latest
     * nativeVisualOptions call, and frameGenCheck ignores native state that reports an older
     * revision.
     */
    private long handle, visualRevision;
    private boolean destroyed, ready, started, fullscreen, cursorVisible, paused;
    private int fpsLimit, stretchMode;
    private int filterMode;
    private int postFXMode = UNSET;
    private float sharpness = 0.5f;
    /**
     * Volatile because getMagnifierZoom reads it without taking the view's lock.
     */
    private volatile float zoom = 1f;
    private String frameGenCache;
    private String frameGenEngine = "lsfg";
    private int frameGenMultiplier = 2;
    private int frameGenTargetRate = -1;
    private int frameGenFlowScale = 70;
    private float frameGenRefresh = 60f;
    /**
     * frameGenRequested is what this side asks the native renderer for, while frameGenEnabled
     * mirrors what nativeVisualState last reported.
     */
    private boolean frameGenRequested;
    private boolean frameGenEnabled;
    private CaltaniaHUD modernHud;
    private FrameRating classicHud;
    private int hudMode;
    /**
     * HUD sampling baseline from the previous poll: window id, cumulative native frame count, and
     * elapsed-realtime timestamp. generatedFrames holds the last frame-generation count.
     */
    private long hudWindow, hudFrames, hudTime, generatedFrames;
    private String hudRenderer = "", hudGpu = "";
    private boolean displayListenerRegistered;
    /**
     * Both start at -1 so the first diagnostic log always prints; turning diagnostics on resets
     * them so the current rates are logged again.
     */
    private float reportedRefresh = -1f;
    private float reportedRequest = -1f;

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Runs on the main looper's handler (see startDisplayListener) and reacts only to
            // changes of the display this view is on.
            synchronized (NativeX11View.this) {
                Display display = getDisplay();
                if (!destroyed && display != null && display.getDisplayId() == displayId)
                    updateOptions();
            }
        }
    };
    private final Runnable hudCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (NativeX11View.this) {
                // Returning here ends the polling chain, because only the repost at the end keeps
                // it alive; setHudMode and onResume start it again.
                if (destroyed || handle == 0 || hudMode == UNSET)
                    return;
                // Read as four strings: window id, cumulative frame count, renderer name and GPU
                // name. A snapshot of any other shape is skipped, but polling continues.
                String[] snapshot = nativeHudSnapshot(handle);
                if (snapshot != null && snapshot.length == 4) {
                    long windowId = Long.parseLong(snapshot[0]), frames = Long.parseLong(snapshot[1]),
                            now = SystemClock.elapsedRealtime();
                    boolean changed = windowId != hudWindow;
                    if (windowId != 0) {
                        // Renderer and GPU names are pushed only when the window changes or a name
                        // differs, so the HUD is not re-set on every 100 ms poll.
                        if (changed || !hudRenderer.equals(snapshot[2]) || !hudGpu.equals(snapshot[3])) {
                            if (hudMode == BACKEND_DISPLAYX && modernHud != null) {
                                modernHud.onRendererDetected(
                                        snapshot[2].isEmpty() ? ((XServerDisplayActivity) getContext()).getHudGraphicsFallback()
                                                : snapshot[2]);
                                if (!snapshot[3].isEmpty())
                                    modernHud.setGpuName(snapshot[3]);
                            }
                            if (hudMode == BACKEND_EGL && classicHud != null) {
                                classicHud.setVisibility(VISIBLE);
                                classicHud.setRenderer(
                                        snapshot[2].isEmpty() ? ((XServerDisplayActivity) getContext()).getHudGraphicsFallback()
                                                : snapshot[2]);
                                if (!snapshot[3].isEmpty())
                                    classicHud.setGpuName(snapshot[3]);
                            }
                        }
                        // Frames are counted only for the same window, after a baseline exists,
                        // and when the counter has not gone backwards. Example: hudFrames 1200,
                        // then frames 1260 about 100 ms later, gives delta 60, and the classic HUD
                        // receives 60 frames over the elapsed milliseconds.
                        if (!changed && hudTime != 0 && frames >= hudFrames) {
                            long delta = frames - hudFrames;
                            if (hudMode == BACKEND_DISPLAYX && modernHud != null)
                                modernHud.onNativeFrames(delta);
                            if (hudMode == BACKEND_EGL && classicHud != null)
                                classicHud.updateNativeFrames(delta, now - hudTime);
                        }
                    } else if (hudWindow != 0) {
                        if (modernHud != null)
                            modernHud.onRendererGone();
                        if (classicHud != null) {
                            classicHud.setVisibility(GONE);
                            classicHud.reset();
                        }
                    }
                    // The baseline is updated on every valid snapshot, including id 0, so a later
                    // window starts with no delta on its first poll.
                    hudWindow = windowId;
                    hudFrames = frames;
                    hudTime = now;
                    hudRenderer = snapshot[2];
                    hudGpu = snapshot[3];
                }
            }
            // The repost happens outside the lock; the checks at the top decide whether the next
            // run continues.
            postDelayed(this, 100);
        }
    };
    private final Runnable startupCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (NativeX11View.this) {
                // Stops polling once ready is set, the session is gone, or the view is destroyed.
                if (destroyed || handle == 0 || ready)
                    return;
                // A nonempty native error is logged and shown, and the view is still marked ready,
                // so the ready callback fires exactly once either way.
                String error = nativeError(handle);
                if (!error.isEmpty()) {
                    Log.e(TAG, error);
                    Toast.makeText(getContext(), "Native X11: " + error, Toast.LENGTH_LONG).show();
                    ready = true;
                    if (readyCallback != null)
                        readyCallback.run();
                    return;
                }
                // Content is checked only after start() has run.
                if (started && nativeStartupContent(handle)) {
                    ready = true;
                    if (readyCallback != null)
                        readyCallback.run();
                    return;
                }
            }
            postDelayed(this, 100);
        }
    };
    /**
     * Forwards each vsync's preferred frame-timeline id to the native session. postVsyncCallback
     * fires once per post, so onVsync re-posts itself to cover the next frame.
     */
    private static final class DisplayTimeline33 implements Choreographer.VsyncCallback {
        final NativeX11View view;
        /**
         * getInstance binds to the constructing thread's Choreographer, so construction must
         * happen on a Looper thread; startDisplayTimeline is reached from surface and resume
         * callbacks.
         */
        final Choreographer choreographer = Choreographer.getInstance();
        boolean running = true;

        DisplayTimeline33(NativeX11View view) {
            this.view = view;
            choreographer.postVsyncCallback(this);
        }

        @Override
        public void onVsync(Choreographer.FrameData data) {
            synchronized (view) {
                // Not re-posting here ends the chain once the timeline is stopped, the view is
                // paused or destroyed, or the handle is 0.
                if (!running || view.destroyed || view.paused || view.handle == 0)
                    return;
                nativeFrameTimeline(view.handle, data.getPreferredFrameTimeline().getVsyncId());
                choreographer.postVsyncCallback(this);
            }
        }

        void stop() {
            // The flag is cleared as well as the callback removed, so a callback that is already
            // dispatched will not re-post.
            running = false;
            choreographer.removeVsyncCallback(this);
        }
    }

    public NativeX11View(Context context, XServer xServer) {
        this(context, xServer, false);
    }

    /**
     * Polls nativeVisualState, read as [revision, flags, generated frame count]. In flags, bit 0
     * marks the state as usable and bit 2 marks frame generation as active.
     */
    private final Runnable frameGenCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (NativeX11View.this) {
                if (destroyed || paused || handle == 0)
                    return;
                long[] state = nativeVisualState(handle);
                // The state is treated as unavailable, and simply polled again, when it is
                // missing, carries a revision older than the last applied options, or has bit 0
                // clear.
                boolean unavailable = state == null || state[0] < visualRevision || (state[1] & 1) == 0;
                boolean recheck = unavailable;
                if (!unavailable) {
                    boolean enabled = (state[1] & 4) != 0;
                    generatedFrames = state[2];
                    // The native renderer has caught up to the current revision but still reports
                    // frame generation off, so the request is dropped and re-sent as off. Example:
                    // revision current, flags 1, requested true; requested becomes false, the
                    // listener is notified, and one more poll runs.
                    boolean pending = frameGenRequested && !enabled;
                    if (pending) {
                        frameGenRequested = false;
                        applyVisualOptions();
                        recheck = true;
                    }
                    if (frameGenEnabled != enabled || pending) {
                        frameGenEnabled = enabled;
                        notifyFrameGenerationStateChanged();
                    }
                }
                // Polling continues only while there is something to watch; once nothing is
                // requested or enabled the chain ends until applyVisualOptions or onResume posts
                // it again.
                if (recheck || frameGenRequested || frameGenEnabled)
                    postDelayed(this, 100);
            }
        }
    };

    public NativeX11View(Context context, XServer xServer, boolean enableDebug) {
        this(context, xServer, enableDebug, "", "", "", 2, false, BACKEND_VULKAN, 6);
    }

    public NativeX11View(Context context, XServer xServer, boolean enableDebug, String internalDir, String cacheDir,
            String nativeLibDir, int targetSdkVersion, boolean allowInternalStorageAccess, int rendererBackend,
            int logMode) {
        super(context, xServer);
        // Unknown backend ids fall back to Vulkan, so the backend field is always one of the three
        // constants.
        backend = rendererBackend == BACKEND_EGL || rendererBackend == BACKEND_DISPLAYX
                ? rendererBackend
                : BACKEND_VULKAN;
        highRefreshRate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("high_refresh_rate_mode", false);
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // The native session is sized to the X server's screen; all later native calls use this
        // handle.
        handle = nativeCreate(xServer.screenInfo.width, xServer.screenInfo.height, enableDebug, internalDir,
                cacheDir, nativeLibDir, targetSdkVersion, allowInternalStorageAccess, backend, logMode);
        // Raw input is turned on exactly when the X server is not using relative mouse movement.
        setRawInputEnabled(!xServer.isRelativeMouseMovement());
        nativeWindowListener(handle, this);
        xServer.setXServerView(this);
        xServer.cursorLocker.setEnabled(false);
        xServer.pointer.addOnPointerMotionListener(this);
        xServer.keyboard.addOnKeyboardListener(this);
        // -1 is MATCH_PARENT in both directions.
        setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        getHolder().addCallback(this);
        // This can run before the view is attached, when getDisplay() is null; updateOptions then
        // falls back to a single 60 Hz rate.
        updateOptions();
    }

    private void onNativeWindowMapped(int taskId, String componentPackage, boolean force) {
        // Deferred to the UI thread, and destroyed is rechecked when the task runs, since close()
        // may happen in between.
        post(() -> {
            if (!destroyed && getContext() instanceof XServerDisplayActivity)
                ((XServerDisplayActivity) getContext()).assignNativeTaskAffinity(taskId, componentPackage, force);
        });
    }

    private void startDisplayTimeline() {
        // Vsync forwarding is used only by the DisplayX backend on API 33+, while not paused or
        // destroyed; the null check prevents a second callback chain.
        if (backend == BACKEND_DISPLAYX && !paused && !destroyed && displayTimeline == null
                && Build.VERSION.SDK_INT >= 33)
            displayTimeline = new DisplayTimeline33(this);
    }

    private void stopDisplayTimeline() {
        if (displayTimeline != null && Build.VERSION.SDK_INT >= 33) {
            ((DisplayTimeline33) displayTimeline).stop();
            displayTimeline = null;
        }
        // Sends -1 in place of a vsync id whenever the timeline stops, even when no timeline
        // object existed.
        if (handle != 0)
            nativeFrameTimeline(handle, -1);
    }

    public boolean isVulkanBackend() {
        return backend == BACKEND_VULKAN;
    }

    public String getBackendName() {
        return backend == BACKEND_DISPLAYX ? "DisplayX" : backend == BACKEND_EGL ? "EGL" : "Vulkan";
    }

    public synchronized void setReadyCallback(Runnable callback) {
        readyCallback = callback;
        // If startup already finished, the callback runs at once under the lock; otherwise
        // startupCheck runs it later.
        if (ready)
            callback.run();
    }

    public synchronized void setDiagnosticsEnabled(boolean enabled) {
        setDiagnosticsEnabled(enabled, true);
    }

    public synchronized void setDiagnosticsEnabled(boolean enabled, boolean verbose) {
        diagnosticsEnabled = enabled;
        if (enabled) {
            reportedRequest = -1f;
            reportedRefresh = -1f;
        }
        if (handle != 0)
            nativeDiagnostics(handle, enabled, verbose);
    }

    private synchronized void startDisplayListener() {
        // Registration waits for attachment, so the view's display is known; onAttachedToWindow
        // and onResume call this, and the flag prevents registering twice.
        if (!destroyed && !displayListenerRegistered && displayManager != null && isAttachedToWindow()) {
            displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
            displayListenerRegistered = true;
        }
    }

    private synchronized void stopDisplayListener() {
        if (displayListenerRegistered && displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayListenerRegistered = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startDisplayListener();
        updateOptions();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopDisplayListener();
        super.onDetachedFromWindow();
    }

    /**
     * Requires a live session. The socket path's parent directory is created when missing, and
     * failure to create it aborts before nativeStart.
     */
    public synchronized void start(String path, String display) {
        if (handle == 0 || destroyed)
            throw new IllegalStateException("Native X11 session was closed");
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IllegalStateException("Cannot create native X11 socket directory");
        nativeStart(handle, path, display);
        started = true;
        // Starts the 100 ms startup poll that eventually fires the ready callback.
        post(startupCheck);
    }

    private synchronized void updateOptions() {
        if (handle == 0)
            return;
        Display display = getDisplay();
        // With no display, 60 Hz is assumed for both the vblank frequency and the rate list.
        float refreshRate = display != null ? display.getRefreshRate() : 60f;
        // A descending set collects rounded supported rates without duplicates, e.g. modes of
        // 59.94, 60.0 and 120.0 Hz give {120, 60}.
        TreeSet<Integer> rates = new TreeSet<>(Collections.reverseOrder());
        float requestedRate = 0f;
        if (display != null) {
            Display.Mode current = display.getMode();
            for (Display.Mode mode : display.getSupportedModes()) {
                rates.add(Math.round(mode.getRefreshRate()));
                // In high-refresh mode the requested rate is the highest one among modes with the
                // current physical resolution; otherwise it stays 0 and no vote is made.
                if (highRefreshRate && mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight())
                    requestedRate = Math.max(requestedRate, mode.getRefreshRate());
            }
        }
        android.view.Surface surface = getHolder().getSurface();
        // Surface.setFrameRate needs API 30 and a valid surface; a rejected vote is only logged,
        // and the remembered vote stays unchanged so a later call retries.
        if (requestedRate > 0 && Build.VERSION.SDK_INT >= 30 && surface != null && surface.isValid()
                && (surface != votedSurface || requestedRate != votedRate)) {
            try {
                surface.setFrameRate(requestedRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                votedSurface = surface;
                votedRate = requestedRate;
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.w(TAG, "Surface refresh-rate vote failed", e);
            }
        }
        // Logs only when the active or requested rate differs from what was last logged.
        if (diagnosticsEnabled && (refreshRate != reportedRefresh || requestedRate != reportedRequest)) {
            Log.i(TAG, "X11Refresh active=" + refreshRate + " requested=" + requestedRate +
                    " high_refresh=" + highRefreshRate);
            reportedRefresh = refreshRate;
            reportedRequest = requestedRate;
        }
        // Ensures native always receives at least one rate, e.g. {60} when the display is unknown.
        if (rates.isEmpty())
            rates.add(Math.round(refreshRate));
        int[] values = new int[rates.size()];
        int index = 0;
        for (int value : rates)
            values[index++] = value;
        nativeRefreshRates(handle, values);
        nativeOptions(handle, fullscreen, cursorVisible, fpsLimit, refreshRate);
        // Frame generation follows the display refresh; options are re-sent only while generation
        // is requested.
        if (frameGenRefresh != refreshRate) {
            frameGenRefresh = refreshRate;
            if (frameGenRequested)
                applyVisualOptions();
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        updateOptions();
        startDisplayTimeline();
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Maps the new surface size onto the X screen size before the surface is handed to native.
        viewTransformation.update(width, height, xServer.screenInfo.width, xServer.screenInfo.height);
        if (handle != 0)
            nativeSurface(handle, holder.getSurface());
        updateOptions();
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // The vote is cleared so the next surface gets voted on, and native is given a null
        // surface so it stops drawing to the old one.
        stopDisplayTimeline();
        votedSurface = null;
        votedRate = 0f;
        if (handle != 0)
            nativeSurface(handle, null);
    }

    @Override
    public synchronized void onPause() {
        paused = true;
        // Pausing stops vsync forwarding, display listening and both HUD and frame-generation
        // polls, and disables native HUD sampling; onResume undoes each step.
        stopDisplayTimeline();
        stopDisplayListener();
        removeCallbacks(hudCheck);
        removeCallbacks(frameGenCheck);
        if (handle != 0)
            nativeHudEnabled(handle, false);
    }

    @Override
    public synchronized void onResume() {
        paused = false;
        startDisplayTimeline();
        startDisplayListener();
        updateOptions();
        // Re-applies the current mode, which resets sampling, re-enables native HUD data and
        // restarts hudCheck.
        setHudMode(hudMode);
        if (frameGenRequested || frameGenEnabled) {
            removeCallbacks(frameGenCheck);
            post(frameGenCheck);
        }
    }

    @Override
    public void onDestroy() {
        close();
    }

    public synchronized void close() {
        if (destroyed)
            return;
        // Set first so runnables and listeners that are still queued see the view as closed.
        destroyed = true;
        stopDisplayTimeline();
        stopDisplayListener();
        removeCallbacks(startupCheck);
        removeCallbacks(hudCheck);
        removeCallbacks(frameGenCheck);
        frameGenListener = null;
        frameGenEnabled = false;
        xServer.pointer.removeOnPointerMotionListener(this);
        xServer.keyboard.removeOnKeyboardListener(this);
        // The handle is zeroed before nativeDestroy under the lock, so any later call sees no
        // session and nativeDestroy runs at most once.
        long closing = handle;
        handle = 0;
        if (closing != 0)
            nativeDestroy(closing);
    }

    @Override
    public void forceCleanup() {
        close();
    }

    @Override
    public synchronized void onPointerMove(short x, short y) {
        if (handle != 0)
            nativeInput(handle, INPUT_POINTER, x, y);
    }

    public synchronized void moveRelative(int dx, int dy) {
        if (handle != 0)
            nativeInput(handle, INPUT_MOVE_RELATIVE, dx, dy);
    }

    public synchronized void warpPointer(int x, int y) {
        if (handle != 0)
            nativeInput(handle, INPUT_WARP_POINTER, x, y);
    }

    public synchronized void setRawInputEnabled(boolean enabled) {
        if (handle != 0)
            nativeInput(handle, INPUT_RAW_ENABLED, enabled ? 1 : 0, 0);
    }

    public synchronized long getFocusedWindowHandle() {
        return handle != 0 ? nativeFocusHandle(handle) : 0;
    }

    public synchronized boolean hasWindowHandle(long internalId) {
        return handle != 0 && nativeHasWindow(handle, internalId);
    }

    @Override
    public synchronized void onPointerButtonPress(Pointer.Button button) {
        if (handle != 0)
            nativeInput(handle, INPUT_BUTTON, button.code(), 1);
    }

    @Override
    public synchronized void onPointerButtonRelease(Pointer.Button button) {
        if (handle != 0)
            nativeInput(handle, INPUT_BUTTON, button.code(), 0);
    }

    @Override
    public synchronized void onKeyPress(byte keyCode, int keysym) {
        // Masking turns the signed byte into 0..255, e.g. byte -100 is sent as 156.
        if (handle != 0)
            nativeInput(handle, INPUT_KEY, keyCode & 255, 1);
    }

    @Override
    public synchronized void onKeyRelease(byte keyCode) {
        if (handle != 0)
            nativeInput(handle, INPUT_KEY, keyCode & 255, 0);
    }

    @Override
    public void toggleFullscreen() {
        // Each call flips the mode and pushes it to native through updateOptions.
        fullscreen = !fullscreen;
        updateOptions();
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
        updateOptions();
    }

    @Override
    public void setFpsLimit(int limit) {
        // Negative limits are stored as 0.
        fpsLimit = Math.max(0, limit);
        updateOptions();
    }

    @Override
    public int getFpsLimit() {
        return fpsLimit;
    }

    @Override
    public synchronized void setMagnifierZoom(float newZoom) {
        // Non-finite values become 1 and others are clamped to [1, 3], e.g. 5 gives 3 and 0.5
        // gives 1.
        zoom = Float.isFinite(newZoom) ? Math.max(1f, Math.min(3f, newZoom)) : 1f;
        if (handle != 0)
            nativeMagnifierZoom(handle, zoom);
    }

    @Override
    public float getMagnifierZoom() {
        return zoom;
    }

    @Override
    public synchronized void setUnviewableWMClasses(String... wmClasses) {
        if (handle != 0)
            nativeUnviewableWMClasses(handle, wmClasses);
    }

    @Override
    public void queueEvent(Runnable runnable) {
        post(runnable);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        viewTransformation.update(width, height, xServer.screenInfo.width, xServer.screenInfo.height);
    }

    /**
     * The HUD mode is chosen by object type: FrameRating selects the classic HUD and CaltaniaHUD
     * the modern one; any other object is ignored.
     */
    @Override
    public void setFrameRating(Object frameRating) {
        if (frameRating instanceof FrameRating) {
            classicHud = (FrameRating) frameRating;
            classicHud.setFrameGenerationSource(this);
            classicHud.enableByUser();
            setHudMode(BACKEND_EGL);
        } else if (frameRating instanceof CaltaniaHUD) {
            modernHud = (CaltaniaHUD) frameRating;
            modernHud.setFrameGenerationSource(this);
            setHudMode(BACKEND_DISPLAYX);
        }
    }

    /**
     * This and the following overrides have empty bodies, so calls through the shared renderer
     * interface do nothing in this view.
     */
    @Override
    public void requestRender() {
    }

    @Override
    public void setScreenOffsetYRelativeToCursor(boolean value) {
    }

    @Override
    public void setFpsWindowId(int windowId) {
    }

    @Override
    public void nativeSetCompositeRedirected(int windowId, boolean redirected) {
    }

    @Override
    public void nativeCompositeRedirect(int x, int y, short width, short height) {
    }

    @Override
    public void nativeRemoveDirectContent(int windowId, int drawableId) {
    }

    @Override
    public void addDirectContent(int windowId, Drawable drawable, GPUImage texture) {
    }

    @Override
    public void onUpdateWindowContentDirect(Window window, Drawable drawable) {
    }

    @Override
    public void onUpdateWindowContentDirect(Window window, Drawable drawable, short damageWidth, short damageHeight) {
    }

    @Override
    public void setPipMode(boolean enabled) {
    }

    /**
     * HUD modes reuse backend constants: BACKEND_EGL selects the classic FrameRating and
     * BACKEND_DISPLAYX selects CaltaniaHUD. Sampling state is reset so the first poll after a
     * switch only records a baseline.
     */
    public synchronized void setHudMode(int mode) {
        // The pending poll is removed first so at most one hudCheck chain runs after the switch.
        removeCallbacks(hudCheck);
        hudMode = mode;
        hudWindow = 0;
        hudFrames = 0;
        hudTime = 0;
        hudRenderer = "";
        hudGpu = "";
        if (classicHud != null)
            classicHud.reset();
        // Fields are reset even without a session, so a later onResume can re-apply the stored
        // mode.
        if (handle == 0 || destroyed)
            return;
        nativeHudEnabled(handle, mode != UNSET);
        if (mode != UNSET)
            post(hudCheck);
    }

    /**
     * Callers hold the view's lock. Every visual and frame-generation setting is sent together,
     * with the engine encoded as 1 for "wfg" and 0 otherwise, and the returned revision is what
     * frameGenCheck compares against.
     */
    private void applyVisualOptions() {
        if (handle == 0 || destroyed)
            return;
        visualRevision = nativeVisualOptions(handle, filterMode, postFXMode, stretchMode, sharpness,
                frameGenRequested, frameGenCache, frameGenMultiplier, frameGenTargetRate, frameGenFlowScale,
                frameGenRefresh, "wfg".equals(frameGenEngine) ? 1 : 0);
        // Any change while generation is requested or active restarts the state poll so the new
        // revision is observed.
        if (frameGenRequested || frameGenEnabled) {
            removeCallbacks(frameGenCheck);
            post(frameGenCheck);
        }
    }

    @Override
    public synchronized void setFilterMode(int mode) {
        // DisplayX always uses nearest, EGL allows only nearest or linear, and Vulkan clamps to
        // 0..5, e.g. 9 gives 5 and -2 gives 0.
        filterMode = backend == BACKEND_DISPLAYX ? FILTER_NEAREST
                : backend == BACKEND_EGL ? (mode == FILTER_LINEAR ? FILTER_LINEAR : FILTER_NEAREST)
                        : Math.max(FILTER_NEAREST, Math.min(FILTER_CAS, mode));
        applyVisualOptions();
    }

    @Override
    public synchronized void setPostFXMode(int mode) {
        // Post effects apply only on Vulkan, clamped to 0..20; other backends store UNSET.
        postFXMode = isVulkanBackend() ? Math.max(0, Math.min(20, mode)) : UNSET;
        applyVisualOptions();
    }

    @Override
    public synchronized void setStretchMode(int mode) {
        // Only 1 selects the alternate stretch mode; every other value becomes 0.
        stretchMode = mode == 1 ? 1 : 0;
        applyVisualOptions();
    }

    @Override
    public synchronized void setSharpness(float value) {
        // NaN falls back to 0.5, and other values are clamped to [0, 1].
        sharpness = Float.isNaN(value) ? 0.5f : Math.max(0f, Math.min(1f, value));
        applyVisualOptions();
    }

    @Override
    public synchronized void setFrameGenerationEngine(String engine) {
        // The engine cannot change while generation is requested or active; the call is silently
        // ignored.
        if (frameGenRequested || frameGenEnabled)
            return;
        frameGenEngine = "wfg".equals(engine) ? "wfg" : "lsfg";
    }

    @Override
    public synchronized String getFrameGenerationEngine() {
        return frameGenEngine;
    }

    @Override
    public synchronized void setFrameGenerationConfig(boolean enabled, String libraryPath, int multiplier,
            int targetRate, int flowScale, float displayFps) {
        frameGenCache = libraryPath;
        // Generation is requested only on Vulkan, and either the engine is "wfg" or a nonempty
        // library path was given.
        frameGenRequested = isVulkanBackend() && enabled
                && ("wfg".equals(frameGenEngine) || (libraryPath != null && !libraryPath.isEmpty()));
        // Display rates below 1 fall back to 60.
        frameGenRefresh = displayFps >= 1 ? displayFps : 60f;
        // The clamped settings are stored and then applied once, so a single native update carries
        // the whole new configuration.
        setFrameGenerationSettings(multiplier, targetRate, flowScale);
    }

    @Override
    public synchronized boolean setFrameGenerationEnabled(boolean requested) {
        if (destroyed || handle == 0 || (requested && !isVulkanBackend()))
            return false;
        // Any engine other than "wfg" needs a library file on disk; if the cached path is missing,
        // it is resolved again, and failure returns false with the request left unchanged.
        if (requested && !"wfg".equals(frameGenEngine) &&
                (frameGenCache == null || !new File(frameGenCache).isFile())) {
            File unpacked = LosslessScaling.resolveCacheFile(getContext(), true);
            if (unpacked == null)
                return false;
            frameGenCache = unpacked.getAbsolutePath();
        }
        frameGenRequested = requested;
        applyVisualOptions();
        return true;
    }

    @Override
    public synchronized void setFrameGenerationSettings(int multiplier, int targetRate, int flowScale) {
        // Values are clamped to multiplier 2..4, target rate -1..1000 and flow scale 25..100, e.g.
        // multiplier 8 gives 4 and flow scale 10 gives 25.
        frameGenMultiplier = Math.max(2, Math.min(4, multiplier));
        frameGenTargetRate = Math.max(-1, Math.min(1000, targetRate));
        frameGenFlowScale = Math.max(25, Math.min(100, flowScale));
        applyVisualOptions();
    }

    @Override
    public synchronized int getFrameGenerationMultiplier() {
        return frameGenMultiplier;
    }

    @Override
    public synchronized int getFrameGenerationTargetRate() {
        return frameGenTargetRate;
    }

    @Override
    public synchronized int getFrameGenerationFlowScale() {
        return frameGenFlowScale;
    }

    @Override
    public synchronized boolean isFrameGenerationEnabled() {
        return frameGenEnabled;
    }

    @Override
    public synchronized boolean isFrameGenerationRequested() {
        return frameGenRequested;
    }

    @Override
    public synchronized long getGeneratedFrameCount() {
        return generatedFrames;
    }

    private Runnable frameGenListener;

    @Override
    public synchronized void setOnFrameGenerationStateChangedListener(Runnable listener) {
        frameGenListener = listener;
        // Registering notifies once right away, so the listener sees the current state.
        notifyFrameGenerationStateChanged();
    }

    private void notifyFrameGenerationStateChanged() {
        // The listener is posted rather than called directly, so it runs on the view's handler
        // after the current locked method returns.
        if (frameGenListener != null)
            post(frameGenListener);
    }

    private static native long nativeCreate(int width, int height, boolean logging, String internalDir,
            String cacheDir, String nativeLibDir, int targetSdkVersion, boolean allowInternalStorageAccess,
            int backend,
            int logMode);

    private static native void nativeDiagnostics(long handle, boolean enabled, boolean verbose);

    private static native void nativeSurface(long handle, Surface surface);

    private static native void nativeStart(long handle, String path, String display);

    private static native boolean nativeStartupContent(long handle);

    private static native void nativeRefreshRates(long handle, int[] rates);

    private static native void nativeOptions(long handle, boolean fullscreen, boolean cursorVisible, int fpsLimit,
            float vblankFrequency);

    private static native void nativeFrameTimeline(long handle, long timelineId);

    private static native void nativeMagnifierZoom(long handle, float zoom);

    private static native void nativeHudEnabled(long handle, boolean enabled);

    private static native String[] nativeHudSnapshot(long handle);

    private static native void nativeInput(long handle, int type, int x, int y);

    private static native long nativeFocusHandle(long handle);

    private static native boolean nativeHasContent(long handle);

    private static native boolean nativeHasWindow(long handle, long internalId);

    private static native void nativeUnviewableWMClasses(long handle, String[] values);

    private static native String nativeError(long handle);

    /**
     * Returns the revision that nativeVisualState later reports as its first element once these
     * options take effect.
     */
    private static native long nativeVisualOptions(long handle, int filter, int postFX, int stretch, float sharpness,
            boolean frameGenEnabled, String frameGenCache, int multiplier, int targetRate, int flowScale,
            float razorFps, int frameGenEngine);

    /**
     * The result is read as [revision, flags, generated frame count] by frameGenCheck.
     */
    private static native long[] nativeVisualState(long handle);

    private static native void nativeWindowListener(long handle, NativeX11View view);

    /**
     * Called only from close(), after the handle field has been zeroed.
     */
    private static native void nativeDestroy(long handle);
}
