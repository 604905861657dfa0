/*
 * Stand-in for the game's native engine library "eldorado" (the Lua/director engine the Java side
 * is built around), which is not part of this project. It implements every native method of
 * JNIUtils, SocketTransport, HttpManager, StoreHelper and YahooGames. Each call is recorded with
 * its arguments; nothing is drawn or scripted. Getters never return null. The engine's defaults
 * are read and written through com.tellenix.eldorado.DefaultsManager, so engine and Java share one
 * store; the log level and debug keys live in memory. The HTTP server address comes from the
 * ELDORADO_HTTP_SERVER environment variable (or a value set from a test), else the fallback
 * JNIUtils itself uses. Tests read the record through com.tellenix.eldorado.EngineStub, whose
 * natives are implemented here too.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SETTINGS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *record_text;
static size_t record_length, record_capacity;
static char *setting_keys[MAX_SETTINGS], *setting_values[MAX_SETTINGS];
static jclass defaults_class;
static jmethodID defaults_get, defaults_set;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/tellenix/eldorado/DefaultsManager");
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        defaults_class = (*env)->NewGlobalRef(env, cls);
        defaults_get = (*env)->GetStaticMethodID(env, cls, "getAppString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        defaults_set = (*env)->GetStaticMethodID(env, cls, "setAppString", "(Ljava/lang/String;Ljava/lang/String;)V");
    }
    return JNI_VERSION_1_6;
}

static void append(const char *text) {
    size_t n = strlen(text);
    if (record_length + n + 1 > record_capacity) {
        record_capacity = (record_length + n + 1) * 2;
        record_text = realloc(record_text, record_capacity);
    }
    memcpy(record_text + record_length, text, n + 1);
    record_length += n;
}

/* Appends "name|arg|arg..." and a newline to the record; args are C strings (NULL as "null"). */
static void record(const char *name, int count, const char **args) {
    pthread_mutex_lock(&lock);
    append(name);
    for (int i = 0; i < count; i++) {
        append("|");
        append(args[i] != NULL ? args[i] : "null");
    }
    append("\n");
    pthread_mutex_unlock(&lock);
}

static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Records "name|number|strings..." with a leading number (a handler, state or code), then up to
 * three strings. */
static void record_number(JNIEnv *env, const char *name, jint number, int count, jstring a, jstring b, jstring c) {
    jstring in[3] = { a, b, c };
    char text[16], *out[3] = { NULL, NULL, NULL };
    const char *args[4] = { text };
    snprintf(text, sizeof(text), "%d", number);
    for (int i = 0; i < count; i++) {
        out[i] = utf(env, in[i]);
        args[i + 1] = out[i];
    }
    record(name, count + 1, args);
    for (int i = 0; i < count; i++) {
        free(out[i]);
    }
}

static void record_strings(JNIEnv *env, const char *name, int count, jstring a, jstring b, jstring c) {
    jstring in[3] = { a, b, c };
    char *out[3] = { NULL, NULL, NULL };
    for (int i = 0; i < count; i++) {
        out[i] = utf(env, in[i]);
    }
    record(name, count, (const char **) out);
    for (int i = 0; i < count; i++) {
        free(out[i]);
    }
}

static const char *setting(const char *key) {
    for (int i = 0; i < MAX_SETTINGS; i++) {
        if (setting_keys[i] != NULL && strcmp(setting_keys[i], key) == 0) {
            return setting_values[i];
        }
    }
    return NULL;
}

static void put_setting(const char *key, const char *value) {
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_SETTINGS && slot < 0; i++) {
        if (setting_keys[i] != NULL && strcmp(setting_keys[i], key) == 0) {
            slot = i;
        }
    }
    for (int i = 0; i < MAX_SETTINGS && slot < 0; i++) {
        if (setting_keys[i] == NULL) {
            slot = i;
            setting_keys[i] = strdup(key);
        }
    }
    if (slot >= 0) {
        free(setting_values[slot]);
        setting_values[slot] = strdup(value != NULL ? value : "");
    }
    pthread_mutex_unlock(&lock);
}

static jstring string_or(JNIEnv *env, const char *value, const char *fallback) {
    return (*env)->NewStringUTF(env, value != NULL ? value : fallback);
}

/* ---- test hook: com.tellenix.eldorado.EngineStub ---- */

JNIEXPORT jstring JNICALL Java_com_tellenix_eldorado_EngineStub_calls(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, record_text != NULL ? record_text : "");
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_EngineStub_clear(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    record_length = 0;
    if (record_text != NULL) {
        record_text[0] = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_EngineStub_set(JNIEnv *env, jclass cls, jstring key, jstring value) {
    char *k = utf(env, key), *v = utf(env, value);
    put_setting(k, v);
    free(k);
    free(v);
}

/* ---- JNIUtils ---- */

JNIEXPORT jint JNICALL Java_com_tellenix_eldorado_JNIUtils_getLogLevel(JNIEnv *env, jclass cls) {
    const char *level = setting("log_level");
    return level != NULL ? atoi(level) : 7;
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_setLogLevel(JNIEnv *env, jclass cls, jint level) {
    char text[16];
    snprintf(text, sizeof(text), "%d", level);
    put_setting("log_level", text);
    record_number(env, "setLogLevel", level, 0, NULL, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_com_tellenix_eldorado_JNIUtils_debugGetDebugKey(JNIEnv *env, jclass cls, jstring key) {
    char *k = utf(env, key), name[256];
    snprintf(name, sizeof(name), "debug.%s", k != NULL ? k : "");
    free(k);
    return string_or(env, setting(name), "");
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_defaultsSetDebugKey(JNIEnv *env, jclass cls, jstring key, jstring value) {
    char *k = utf(env, key), *v = utf(env, value), name[256];
    snprintf(name, sizeof(name), "debug.%s", k != NULL ? k : "");
    put_setting(name, v);
    free(k);
    free(v);
    record_strings(env, "defaultsSetDebugKey", 2, key, value, NULL);
}

JNIEXPORT jstring JNICALL Java_com_tellenix_eldorado_JNIUtils_getLuaConstantValueForKey(JNIEnv *env, jclass cls, jstring key) {
    record_strings(env, "getLuaConstantValueForKey", 1, key, NULL, NULL);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_tellenix_eldorado_JNIUtils_defaultsGetStringForKey(JNIEnv *env, jclass cls, jstring key, jstring defVal) {
    jstring value = NULL;
    if (defaults_class != NULL) {
        value = (*env)->CallStaticObjectMethod(env, defaults_class, defaults_get, key, defVal);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            value = NULL;
        }
    }
    if (value == NULL) {
        value = defVal != NULL ? defVal : (*env)->NewStringUTF(env, "");
    }
    return value;
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_defaultsSetStringForKey(JNIEnv *env, jclass cls, jstring key, jstring value) {
    if (defaults_class != NULL) {
        (*env)->CallStaticVoidMethod(env, defaults_class, defaults_set, key, value);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
    }
    record_strings(env, "defaultsSetStringForKey", 2, key, value, NULL);
}

JNIEXPORT jstring JNICALL Java_com_tellenix_eldorado_JNIUtils_getAppConstFacebookAppID(JNIEnv *env, jclass cls) {
    return string_or(env, setting("fb_app_id"), "0");
}

JNIEXPORT jstring JNICALL Java_com_tellenix_eldorado_JNIUtils_getAppConstHTTPServerAddress(JNIEnv *env, jclass cls) {
    const char *server = setting("http_server");
    if (server == NULL) {
        server = getenv("ELDORADO_HTTP_SERVER");
    }
    return string_or(env, server, "backend.example");
}

JNIEXPORT jstring JNICALL Java_com_tellenix_eldorado_JNIUtils_getNativeBuildType(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stub");
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_onPostNotification(JNIEnv *env, jclass cls, jstring notification, jstring arg) {
    record_strings(env, "onPostNotification", 2, notification, arg, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_tellenix_eldorado_JNIUtils_isCompromised(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_pauseDirector(JNIEnv *env, jclass cls) {
    record("pauseDirector", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_resumeDirector(JNIEnv *env, jclass cls) {
    record("resumeDirector", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_callLuaHandlerNativeSynchronous(JNIEnv *env, jclass cls, jstring args) {
    record_strings(env, "callLuaHandlerNativeSynchronous", 1, args, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_logSplunkStringDictNative(JNIEnv *env, jclass cls, jstring args) {
    record_strings(env, "logSplunkStringDict", 1, args, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_logSplunkNative(JNIEnv *env, jclass cls, jstring key, jstring value, jstring msg) {
    record_strings(env, "logSplunk", 3, key, value, msg);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_callLuaHandlerNative(JNIEnv *env, jclass cls, jstring messageId, jstring data) {
    record_strings(env, "callLuaHandlerNative", 2, messageId, data, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_directorPurgeCachedData(JNIEnv *env, jclass cls) {
    record("directorPurgeCachedData", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_JNIUtils_sendCallLuaHandlerWithString(JNIEnv *env, jclass cls, jint handler, jstring response) {
    record_number(env, "sendCallLuaHandlerWithString", handler, 1, response, NULL, NULL);
}

/* ---- SocketTransport ---- */

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_SocketTransport_onAndroidSocketChangeState(JNIEnv *env, jclass cls, jint state) {
    record_number(env, "onAndroidSocketChangeState", state, 0, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_SocketTransport_onAndroidReceiveBytes(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    char length[16];
    snprintf(length, sizeof(length), "%d", len);
    char *text = calloc(len + 1, 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) text);
    const char *args[] = { length, text };
    record("onAndroidReceiveBytes", 2, args);
    free(text);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_SocketTransport_onAndroidSocketError(JNIEnv *env, jclass cls, jint error) {
    record_number(env, "onAndroidSocketError", error, 0, NULL, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_SocketTransport_onAndroidSocketReconnect(JNIEnv *env, jclass cls) {
    record("onAndroidSocketReconnect", 0, NULL);
}

/* ---- HttpManager, StoreHelper, YahooGames ---- */

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_HttpManager_onHttpComplete(JNIEnv *env, jclass cls, jint id, jint err, jint code, jint len, jstring body, jobjectArray headers) {
    char numbers[5][16];
    snprintf(numbers[0], 16, "%d", id);
    snprintf(numbers[1], 16, "%d", err);
    snprintf(numbers[2], 16, "%d", code);
    snprintf(numbers[3], 16, "%d", len);
    snprintf(numbers[4], 16, "%d", headers != NULL ? (*env)->GetArrayLength(env, headers) : 0);
    char *b = utf(env, body);
    const char *args[] = { numbers[0], numbers[1], numbers[2], numbers[3], b, numbers[4] };
    record("onHttpComplete", 6, args);
    free(b);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_StoreHelper_sendAndroidGetStoreInventoryComplete(JNIEnv *env, jclass cls, jint callback, jstring json) {
    record_number(env, "sendAndroidGetStoreInventoryComplete", callback, 1, json, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_YahooGames_onConnect(JNIEnv *env, jclass cls, jint handler, jstring userId, jstring name, jstring avatar) {
    record_number(env, "onConnect", handler, 3, userId, name, avatar);
}

JNIEXPORT void JNICALL Java_com_tellenix_eldorado_YahooGames_onConnectFailure(JNIEnv *env, jclass cls, jint handler, jstring error) {
    record_number(env, "onConnectFailure", handler, 1, error, NULL, NULL);
}
