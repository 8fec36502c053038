/*
 * Stand-in for the native library misc-jni (com.brilaro.wdg.internal.Native.setenv): sets a variable of the
 * process environment with setenv(3).
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_internal_Native_setenv(JNIEnv *env, jclass clazz, jstring key, jstring value) {
    if (!key || !value) return -1;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int r = setenv(k, v, 1);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return r;
}
