/*
 * Stand-in for the Voxel SDK's native player library "vxlnative" (com.belriza.sdk.PlayerEngine and
 * ConnectionMonitor). The real library is a streaming video renderer that can't be had here.
 * This one keeps player handles and renders nothing. On connect it reports a started stream of
 * the size asked for in the connection message (stream info, then render-ready); on disconnect it
 * reports the stream as disconnected. The latency test is measured for real: a TCP connect to the
 * given host and port, timed and reported in ms through onLatencyTestComplete (0 when it fails).
 * It cannot play video files.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_HANDLES 64

typedef struct {
    int used;
    jobject engine;
    int width;
    int height;
} player_t;

typedef struct {
    int used;
    pthread_t thread;
    jobject monitor;
    char datacenter[128];
    char host[256];
    int port;
} tester_t;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static player_t players[MAX_HANDLES];
static tester_t testers[MAX_HANDLES];
static int videos[MAX_HANDLES];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

static player_t *player(jlong ptr) {
    return (ptr > 0 && ptr <= MAX_HANDLES && players[ptr - 1].used) ? &players[ptr - 1] : NULL;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, jstring arg) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (arg != NULL) {
        (*env)->CallVoidMethod(env, obj, method, arg);
    } else {
        (*env)->CallVoidMethod(env, obj, method);
    }
}

/* Reads an integer member such as "width":720 out of a flat JSON text. */
static int json_int(const char *json, const char *key) {
    char pattern[64];
    snprintf(pattern, sizeof(pattern), "\"%s\":", key);
    const char *at = strstr(json, pattern);
    return at == NULL ? 0 : atoi(at + strlen(pattern));
}

JNIEXPORT jlong JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1init(JNIEnv *env, jobject thiz, jstring tmpdir) {
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES && handle == 0; i++) {
        if (!players[i].used) {
            players[i].used = 1;
            players[i].engine = (*env)->NewGlobalRef(env, thiz);
            players[i].width = players[i].height = 0;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1destroy(JNIEnv *env, jobject thiz, jlong ptr) {
    pthread_mutex_lock(&lock);
    player_t *p = player(ptr);
    if (p != NULL) {
        (*env)->DeleteGlobalRef(env, p->engine);
        p->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1set_1connection_1message(JNIEnv *env, jobject thiz, jlong ptr, jstring message) {
    player_t *p = player(ptr);
    if (p == NULL || message == NULL) {
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    p->width = json_int(text, "width");
    p->height = json_int(text, "height");
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1connect(JNIEnv *env, jobject thiz, jlong ptr, jstring address, jint port, jstring token) {
    player_t *p = player(ptr);
    if (p == NULL) {
        return;
    }
    char info[64];
    snprintf(info, sizeof(info), "{\"width\":%d,\"height\":%d}", p->width, p->height);
    call_void(env, p->engine, "onStreamInfoReceived", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, info));
    call_void(env, p->engine, "onRenderReady", "()V", NULL);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1disconnect(JNIEnv *env, jobject thiz, jlong ptr) {
    player_t *p = player(ptr);
    if (p != NULL) {
        call_void(env, p->engine, "onStreamDisconnected", "()V", NULL);
    }
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1resize(JNIEnv *env, jobject thiz, jlong ptr, jint width, jint height, jint marginLeft, jint marginTop, jint rotation) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1render(JNIEnv *env, jobject thiz, jlong ptr) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1set_1blur_1enabled(JNIEnv *env, jobject thiz, jlong ptr, jboolean enabled) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1event(JNIEnv *env, jobject thiz, jlong ptr, jobject event, jboolean reliable) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1json(JNIEnv *env, jobject thiz, jlong ptr, jstring json) {
}

JNIEXPORT jlong JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1init(JNIEnv *env, jobject thiz) {
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES && handle == 0; i++) {
        if (!videos[i]) {
            videos[i] = 1;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1destroy(JNIEnv *env, jclass cls, jlong ptr) {
    if (ptr > 0 && ptr <= MAX_HANDLES) {
        videos[ptr - 1] = 0;
    }
}

JNIEXPORT jboolean JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1start(JNIEnv *env, jclass cls, jlong ptr, jstring filename) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1stop(JNIEnv *env, jclass cls, jlong ptr) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1render(JNIEnv *env, jclass cls, jlong ptr, jlong plugin) {
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1get_1width(JNIEnv *env, jclass cls, jlong ptr) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_PlayerEngine_native_1video_1player_1get_1height(JNIEnv *env, jclass cls, jlong ptr) {
    return 0;
}

/* Times a TCP connect; returns whole milliseconds rounded up (at least 1), or 0 on failure. */
static int measure_connect(const char *host, int port) {
    char service[16];
    struct addrinfo hints, *addrs;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &addrs) != 0) {
        return 0;
    }
    int ms = 0;
    int fd = socket(addrs->ai_family, addrs->ai_socktype, addrs->ai_protocol);
    if (fd >= 0) {
        struct timeval timeout = { 1, 0 };
        struct timespec start, end;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
        clock_gettime(CLOCK_MONOTONIC, &start);
        if (connect(fd, addrs->ai_addr, addrs->ai_addrlen) == 0) {
            clock_gettime(CLOCK_MONOTONIC, &end);
            long us = (end.tv_sec - start.tv_sec) * 1000000L + (end.tv_nsec - start.tv_nsec) / 1000;
            ms = (int) ((us + 999) / 1000);
            if (ms < 1) {
                ms = 1;
            }
        }
        close(fd);
    }
    freeaddrinfo(addrs);
    return ms;
}

static void *latency_test(void *arg) {
    tester_t *t = (tester_t *) arg;
    int ms = measure_connect(t->host, t->port);
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, t->monitor);
    jmethodID method = (*env)->GetMethodID(env, cls, "onLatencyTestComplete", "(Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->CallVoidMethod(env, t->monitor, method,
            (*env)->NewStringUTF(env, t->datacenter), (*env)->NewStringUTF(env, t->host), ms);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1test(JNIEnv *env, jobject thiz, jstring datacenter, jstring host, jint port) {
    tester_t *t = NULL;
    jint handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES && t == NULL; i++) {
        if (!testers[i].used) {
            t = &testers[i];
            t->used = 1;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (t == NULL) {
        return 0;
    }
    const char *dc = (*env)->GetStringUTFChars(env, datacenter, NULL);
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(t->datacenter, sizeof(t->datacenter), "%s", dc);
    snprintf(t->host, sizeof(t->host), "%s", h);
    (*env)->ReleaseStringUTFChars(env, datacenter, dc);
    (*env)->ReleaseStringUTFChars(env, host, h);
    t->port = port;
    t->monitor = (*env)->NewGlobalRef(env, thiz);
    if (pthread_create(&t->thread, NULL, latency_test, t) != 0) {
        (*env)->DeleteGlobalRef(env, t->monitor);
        t->used = 0;
        return 0;
    }
    return handle;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1destroy(JNIEnv *env, jobject thiz, jint ptr) {
    if (ptr <= 0 || ptr > MAX_HANDLES || !testers[ptr - 1].used) {
        return;
    }
    tester_t *t = &testers[ptr - 1];
    pthread_join(t->thread, NULL);
    (*env)->DeleteGlobalRef(env, t->monitor);
    pthread_mutex_lock(&lock);
    t->used = 0;
    pthread_mutex_unlock(&lock);
}
