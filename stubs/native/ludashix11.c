/*
 * Stand-in for libludashix11, the native X11 display (its X server, compositor and Vulkan/EGL
 * presentation cannot run here). It keeps the session state NativeX11View hands it, listens on the
 * X socket path given to nativeStart, and presents the root window at the display's refresh rate
 * (capped by the fps limit), which the HUD snapshot reports. Nothing is drawn.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define ROOT_WINDOW 0x100

typedef struct {
    int width, height, backend, fd, fullscreen, cursorVisible, fpsLimit, hud, rawInput;
    int pointerX, pointerY;
    float refresh, zoom;
    long long startNs, revision, timeline;
    char path[4096], error[512];
    jobject listener;
} Session;

static long long nowNs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

#define FN(name) JNICALL Java_com_caltania_cmod_widget_NativeX11View_##name
#define S(h) ((Session *)(intptr_t)(h))

JNIEXPORT jlong FN(nativeCreate)(JNIEnv *env, jclass c, jint width, jint height, jboolean logging, jstring internalDir,
        jstring cacheDir, jstring nativeLibDir, jint targetSdk, jboolean allowInternal, jint backend, jint logMode) {
    Session *s = calloc(1, sizeof(Session));
    s->width = width;
    s->height = height;
    s->backend = backend;
    s->fd = -1;
    s->refresh = 60.f;
    s->zoom = 1.f;
    return (jlong)(intptr_t)s;
}

JNIEXPORT void FN(nativeDiagnostics)(JNIEnv *env, jclass c, jlong h, jboolean enabled, jboolean verbose) {}

JNIEXPORT void FN(nativeSurface)(JNIEnv *env, jclass c, jlong h, jobject surface) {}

JNIEXPORT void FN(nativeStart)(JNIEnv *env, jclass c, jlong h, jstring path, jstring display) {
    Session *s = S(h);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    const char *name = strrchr(p, '/');
    int dir = -1;
    if (strlen(p) < sizeof(addr.sun_path)) {
        strcpy(addr.sun_path, p);
    } else if (name && strlen(name) < 64) {
        /* A path past the 107-byte limit is bound through the folder's descriptor. */
        char *folder = strndup(p, name - p);
        dir = open(folder, O_PATH | O_DIRECTORY);
        free(folder);
        snprintf(addr.sun_path, sizeof(addr.sun_path), "/proc/self/fd/%d%s", dir, name);
    }
    if (!addr.sun_path[0] || strlen(p) >= sizeof(s->path)) {
        snprintf(s->error, sizeof(s->error), "socket path too long: %s", p);
    } else {
        strcpy(s->path, p);
        unlink(p);
        s->fd = socket(AF_UNIX, SOCK_STREAM, 0);
        if (s->fd < 0 || bind(s->fd, (struct sockaddr *)&addr, sizeof(addr)) < 0 || listen(s->fd, 8) < 0)
            snprintf(s->error, sizeof(s->error), "cannot listen on %s: %s", p, strerror(errno));
        else
            s->startNs = nowNs();
    }
    if (dir >= 0) close(dir);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jboolean FN(nativeStartupContent)(JNIEnv *env, jclass c, jlong h) { return S(h)->startNs != 0; }

JNIEXPORT jboolean FN(nativeHasContent)(JNIEnv *env, jclass c, jlong h) { return S(h)->startNs != 0; }

JNIEXPORT void FN(nativeRefreshRates)(JNIEnv *env, jclass c, jlong h, jintArray rates) {}

JNIEXPORT void FN(nativeOptions)(JNIEnv *env, jclass c, jlong h, jboolean fullscreen, jboolean cursorVisible,
        jint fpsLimit, jfloat vblank) {
    Session *s = S(h);
    s->fullscreen = fullscreen;
    s->cursorVisible = cursorVisible;
    s->fpsLimit = fpsLimit;
    s->refresh = vblank > 0 ? vblank : 60.f;
}

JNIEXPORT void FN(nativeFrameTimeline)(JNIEnv *env, jclass c, jlong h, jlong id) { S(h)->timeline = id; }

JNIEXPORT void FN(nativeMagnifierZoom)(JNIEnv *env, jclass c, jlong h, jfloat zoom) { S(h)->zoom = zoom; }

JNIEXPORT void FN(nativeHudEnabled)(JNIEnv *env, jclass c, jlong h, jboolean enabled) { S(h)->hud = enabled; }

/* {window id, frames presented, renderer, GPU}: the root window at the refresh rate, capped by the fps limit. */
JNIEXPORT jobjectArray FN(nativeHudSnapshot)(JNIEnv *env, jclass c, jlong h) {
    Session *s = S(h);
    if (!s->hud) return NULL;
    float rate = s->fpsLimit > 0 && s->fpsLimit < s->refresh ? s->fpsLimit : s->refresh;
    long long frames = s->startNs ? (long long)((nowNs() - s->startNs) / 1e9 * rate) : 0;
    char window[24], count[24];
    snprintf(window, sizeof(window), "%d", s->startNs ? ROOT_WINDOW : 0);
    snprintf(count, sizeof(count), "%lld", frames);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray out = (*env)->NewObjectArray(env, 4, string, (*env)->NewStringUTF(env, ""));
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, window));
    (*env)->SetObjectArrayElement(env, out, 1, (*env)->NewStringUTF(env, count));
    return out;
}

JNIEXPORT void FN(nativeInput)(JNIEnv *env, jclass c, jlong h, jint type, jint x, jint y) {
    Session *s = S(h);
    if (type == 0 || type == 4) { s->pointerX = x; s->pointerY = y; }
    if (type == 3) { s->pointerX += x; s->pointerY += y; }
    if (type == 5) s->rawInput = x;
}

JNIEXPORT jlong FN(nativeFocusHandle)(JNIEnv *env, jclass c, jlong h) { return 0; }

JNIEXPORT jboolean FN(nativeHasWindow)(JNIEnv *env, jclass c, jlong h, jlong id) { return JNI_FALSE; }

JNIEXPORT void FN(nativeUnviewableWMClasses)(JNIEnv *env, jclass c, jlong h, jobjectArray values) {}

JNIEXPORT jstring FN(nativeError)(JNIEnv *env, jclass c, jlong h) { return (*env)->NewStringUTF(env, S(h)->error); }

JNIEXPORT jlong FN(nativeVisualOptions)(JNIEnv *env, jclass c, jlong h, jint filter, jint postFX, jint stretch,
        jfloat sharpness, jboolean frameGen, jstring cache, jint multiplier, jint targetRate, jint flowScale,
        jfloat fps, jint engine) {
    return ++S(h)->revision;
}

/* {applied revision, flags: bit 0 available (frame generation never runs without a GPU), generated frames}. */
JNIEXPORT jlongArray FN(nativeVisualState)(JNIEnv *env, jclass c, jlong h) {
    jlong state[3] = {S(h)->revision, 1, 0};
    jlongArray out = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, out, 0, 3, state);
    return out;
}

JNIEXPORT void FN(nativeWindowListener)(JNIEnv *env, jclass c, jlong h, jobject view) {
    Session *s = S(h);
    if (s->listener) (*env)->DeleteGlobalRef(env, s->listener);
    s->listener = view ? (*env)->NewGlobalRef(env, view) : NULL;
}

JNIEXPORT void FN(nativeDestroy)(JNIEnv *env, jclass c, jlong h) {
    Session *s = S(h);
    if (s->fd >= 0) { close(s->fd); unlink(s->path); }
    if (s->listener) (*env)->DeleteGlobalRef(env, s->listener);
    free(s);
}
