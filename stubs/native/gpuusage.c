/*
 * Stand-in for libgpuusage, the kgsl memstore reader (a device's GPU driver cannot be had here).
 * It opens /dev/kgsl-3d0 as KgslBusy asks and reads three little-endian 64-bit counters from its
 * start (busy, total, retired); on a host without the device node the open fails with its errno,
 * which KgslBusy reports.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

typedef struct { int fd, running; } Reader;

#define FN(name) JNICALL Java_com_caltania_cmod_widget_gpu_KgslBusy_##name

JNIEXPORT jlong FN(nativeOpen)(JNIEnv *env, jclass c, jintArray error) {
    int fd = open("/dev/kgsl-3d0", O_RDONLY);
    if (fd < 0) {
        jint code = -errno;
        (*env)->SetIntArrayRegion(env, error, 0, 1, &code);
        return 0;
    }
    Reader *r = calloc(1, sizeof(Reader));
    r->fd = fd;
    return (jlong)(intptr_t)r;
}

JNIEXPORT jint FN(nativeMode)(JNIEnv *env, jclass c, jlong h) { return 1; }

JNIEXPORT void FN(nativeRun)(JNIEnv *env, jclass c, jlong h, jboolean on) { ((Reader *)(intptr_t)h)->running = on; }

JNIEXPORT jboolean FN(nativeRead)(JNIEnv *env, jclass c, jlong h, jlongArray out) {
    uint64_t counters[3];
    if (pread(((Reader *)(intptr_t)h)->fd, counters, sizeof(counters), 0) != sizeof(counters)) return JNI_FALSE;
    (*env)->SetLongArrayRegion(env, out, 0, 3, (jlong *)counters);
    return JNI_TRUE;
}

JNIEXPORT void FN(nativeClose)(JNIEnv *env, jclass c, jlong h) {
    Reader *r = (Reader *)(intptr_t)h;
    close(r->fd);
    free(r);
}
