/*
 * Stand-in for the OpenMAX video recoder (library openmax, com.brilaro.wdg.ffmpeg.impl.OpenMaxRecoder): a
 * handle holds the input and output paths; recoding copies the input file to the output unchanged.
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
static const char *path_of(const char *uri) { return strncmp(uri, "file://", 7) == 0 ? uri + 7 : uri; }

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
    FILE *in = fopen(path_of(r->in), "rb");
    if (!in) return -2;
    FILE *out = fopen(path_of(r->out), "wb");
    if (!out) { fclose(in); return -3; }
    char buf[65536];
    size_t n;
    int err = 0;
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0)
        if (fwrite(buf, 1, n, out) != n) { err = -4; break; }
    fclose(in);
    if (fclose(out) != 0) err = -4;
    return err;
}
