/*
 * Stand-in for the OpenMAX video recoder (library openmax, com.brilaro.wdg.ffmpeg.impl.OpenMaxRecoder): a
 * handle holds the input and output paths; there is no hardware codec here, so recoding fails (as the ffmpeg
 * stand-in does) and the caller takes its error path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *in, *out; } Recoder;

static char *dup_string(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}
/* a file: URI or a plain path */

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_ffmpeg_impl_OpenMaxRecoder_omrCreate(JNIEnv *env, jclass c) { return (jlong) (intptr_t) calloc(1, sizeof(Recoder)); }
JNIEXPORT void JNICALL Java_com_brilaro_wdg_ffmpeg_impl_OpenMaxRecoder_omrDestroy(JNIEnv *env, jclass c, jlong h) {
    Recoder *r = (Recoder *) (intptr_t) h;
    if (r) { free(r->in); free(r->out); free(r); }
}
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_OpenMaxRecoder_omrSetInputURI(JNIEnv *env, jclass c, jlong h, jstring s) {
    Recoder *r = (Recoder *) (intptr_t) h;
    if (!r || !s) return -1;
    free(r->in); r->in = dup_string(env, s);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_OpenMaxRecoder_omrSetOutputURI(JNIEnv *env, jclass c, jlong h, jstring s) {
    Recoder *r = (Recoder *) (intptr_t) h;
    if (!r || !s) return -1;
    free(r->out); r->out = dup_string(env, s);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_OpenMaxRecoder_omrRecode(JNIEnv *env, jclass c, jlong h) {
    Recoder *r = (Recoder *) (intptr_t) h;
    if (!r || !r->in || !r->out) return -1;
    return -5; /* no codec */
}
