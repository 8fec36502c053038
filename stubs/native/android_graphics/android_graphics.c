/*
 * Stand-in for the native library android_graphics (de.brilaro.wdg.android.AndroidBitmap): "locking" the
 * pixels of an android.graphics.Bitmap copies them into malloc'd memory (Bitmap.copyPixelsToBuffer) whose
 * address is returned; the last unlock copies them back (Bitmap.copyPixelsFromBuffer) and frees the memory.
 * Nested locks of one bitmap share the memory.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct Lock {
    jweak bitmap;
    void *pixels;
    jlong size;
    int count;
    struct Lock *next;
} Lock;

static Lock *g_locks;
static pthread_mutex_t g_mutex = PTHREAD_MUTEX_INITIALIZER;

static Lock *find(JNIEnv *env, jobject bitmap) {
    for (Lock *l = g_locks; l; l = l->next)
        if ((*env)->IsSameObject(env, l->bitmap, bitmap)) return l;
    return NULL;
}

static void copy(JNIEnv *env, jobject bitmap, Lock *l, const char *method) {
    jobject buf = (*env)->NewDirectByteBuffer(env, l->pixels, l->size);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "(Ljava/nio/Buffer;)V");
    if (m) (*env)->CallVoidMethod(env, bitmap, m, buf);
}

JNIEXPORT jlong JNICALL Java_de_brilaro_wdg_android_AndroidBitmap_nativeLockPixelsAPI8(JNIEnv *env, jclass clazz, jobject bitmap) {
    pthread_mutex_lock(&g_mutex);
    Lock *l = find(env, bitmap);
    if (!l) {
        jclass cls = (*env)->GetObjectClass(env, bitmap);
        jint size = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getByteCount", "()I"));
        l = calloc(1, sizeof(Lock));
        l->bitmap = (*env)->NewWeakGlobalRef(env, bitmap);
        l->size = size;
        l->pixels = calloc(size > 0 ? size : 1, 1);
        l->next = g_locks;
        g_locks = l;
        copy(env, bitmap, l, "copyPixelsToBuffer");
    }
    l->count++;
    pthread_mutex_unlock(&g_mutex);
    return (jlong) (intptr_t) l->pixels;
}

JNIEXPORT jlong JNICALL Java_de_brilaro_wdg_android_AndroidBitmap_nativeUnlockPixelsAPI8(JNIEnv *env, jclass clazz, jobject bitmap) {
    pthread_mutex_lock(&g_mutex);
    Lock *l = find(env, bitmap);
    if (l && --l->count == 0) {
        copy(env, bitmap, l, "copyPixelsFromBuffer");
        Lock **pp = &g_locks;
        while (*pp != l) pp = &(*pp)->next;
        *pp = l->next;
        (*env)->DeleteWeakGlobalRef(env, l->bitmap);
        free(l->pixels);
        free(l);
    }
    pthread_mutex_unlock(&g_mutex);
    return 0;
}
