/*
 * Stand-in for the photo assistant library cwassistant (de.brilaro.cwassistant): each photo is scored from its
 * meta data (BitmapProvider.getMetadata: pixel count, 1.0 at 12 megapixels and more); the filter selects the
 * coverCount best-scored photos in their given order and proposes the best landscape photo (else the best one)
 * as cover. The exposure evaluator scores a file by its size in pixels, the similarity evaluator compares the
 * aspect ratios of two files. Caches are not kept, so cleaning them does nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static double score_of(int w, int h) {
    double s = (double) w * h / 12e6;
    return s > 1 ? 1 : (s < 0 ? 0 : s);
}

JNIEXPORT jobject JNICALL Java_de_brilaro_cwassistant_jni_CWAssistant_jniFilter(JNIEnv *env, jclass clazz, jobjectArray paths, jint coverCount,
                                                                             jobject cancelled, jint evaluators) {
    jclass resCls = (*env)->FindClass(env, "de/brilaro/cwassistant/jni/CWAssistantResult");
    jobject res = (*env)->NewObject(env, resCls, (*env)->GetMethodID(env, resCls, "<init>", "()V"));
    jmethodID addSelected = (*env)->GetMethodID(env, resCls, "addSelected", "(Ljava/lang/String;)V");
    jmethodID addCover = (*env)->GetMethodID(env, resCls, "addCoverImage", "(Ljava/lang/String;)V");
    jmethodID addScore = (*env)->GetMethodID(env, resCls, "addScore", "(Ljava/lang/String;D)V");
    jclass bp = (*env)->FindClass(env, "de/brilaro/cwassistant/support/BitmapProvider");
    jmethodID getMeta = (*env)->GetStaticMethodID(env, bp, "getMetadata", "(Ljava/lang/String;)Lde/brilaro/cwassistant/support/BitmapProvider$ImageMetadata;");
    jclass mdCls = (*env)->FindClass(env, "de/brilaro/cwassistant/support/BitmapProvider$ImageMetadata");
    jmethodID getW = (*env)->GetMethodID(env, mdCls, "getImageWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, mdCls, "getImageHeight", "()I");
    jclass ab = (*env)->FindClass(env, "java/util/concurrent/atomic/AtomicBoolean");
    jmethodID isCancelled = (*env)->GetMethodID(env, ab, "get", "()Z");
    if ((*env)->ExceptionCheck(env)) return NULL;

    jsize n = (*env)->GetArrayLength(env, paths);
    double *scores = calloc(n ? n : 1, sizeof(double));
    int *landscape = calloc(n ? n : 1, sizeof(int));
    int *valid = calloc(n ? n : 1, sizeof(int));
    for (jsize i = 0; i < n; i++) {
        if ((*env)->CallBooleanMethod(env, cancelled, isCancelled)) break;
        jobject path = (*env)->GetObjectArrayElement(env, paths, i);
        jobject md = (*env)->CallStaticObjectMethod(env, bp, getMeta, path);
        if ((*env)->ExceptionCheck(env) || !md) {
            (*env)->ExceptionClear(env); /* an unreadable photo is left out */
            continue;
        }
        int w = (*env)->CallIntMethod(env, md, getW), h = (*env)->CallIntMethod(env, md, getH);
        scores[i] = score_of(w, h);
        landscape[i] = w >= h;
        valid[i] = 1;
        (*env)->CallVoidMethod(env, res, addScore, path, scores[i]);
    }
    /* the coverCount best photos (stable for equal scores), kept in their given order */
    int *chosen = calloc(n ? n : 1, sizeof(int));
    for (jint k = 0; k < coverCount; k++) {
        int best = -1;
        for (jsize i = 0; i < n; i++)
            if (valid[i] && !chosen[i] && (best < 0 || scores[i] > scores[best])) best = (int) i;
        if (best < 0) break;
        chosen[best] = 1;
    }
    int cover = -1;
    for (jsize i = 0; i < n; i++) {
        if (!chosen[i]) continue;
        (*env)->CallVoidMethod(env, res, addSelected, (*env)->GetObjectArrayElement(env, paths, i));
        if (cover < 0 || (landscape[i] && !landscape[cover]) || (landscape[i] == landscape[cover] && scores[i] > scores[cover])) cover = (int) i;
    }
    if (cover >= 0) (*env)->CallVoidMethod(env, res, addCover, (*env)->GetObjectArrayElement(env, paths, cover));
    free(scores); free(landscape); free(valid); free(chosen);
    return res;
}

/* width and height from a PNG or JPEG header */
static int file_size(JNIEnv *env, jstring path, int *w, int *h) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    unsigned char d[65536];
    size_t n = fread(d, 1, sizeof(d), f);
    fclose(f);
    if (n >= 24 && !memcmp(d, "\x89PNG", 4)) {
        *w = d[16] << 24 | d[17] << 16 | d[18] << 8 | d[19];
        *h = d[20] << 24 | d[21] << 16 | d[22] << 8 | d[23];
        return 1;
    }
    for (size_t i = 2; n > 4 && d[0] == 0xFF && d[1] == 0xD8 && i + 9 < n;) {
        if (d[i] != 0xFF) { i++; continue; }
        int m = d[i + 1];
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            *h = d[i + 5] << 8 | d[i + 6];
            *w = d[i + 7] << 8 | d[i + 8];
            return 1;
        }
        if (m == 0xD8 || m == 0x01 || (m >= 0xD0 && m <= 0xD7) || m == 0xFF) { i += m == 0xFF ? 1 : 2; continue; }
        i += 2 + (d[i + 2] << 8 | d[i + 3]);
    }
    return 0;
}

static void throw_io(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT jdouble JNICALL Java_de_brilaro_cwassistant_jni_evaluator_CWEvaluatorExposure_evaluate(JNIEnv *env, jobject self, jstring path) {
    int w, h;
    if (!file_size(env, path, &w, &h)) { throw_io(env, "cannot read image"); return 0; }
    return score_of(w, h);
}

JNIEXPORT jdouble JNICALL Java_de_brilaro_cwassistant_jni_evaluator_CWEvaluatorSimilarity_similarity(JNIEnv *env, jobject self, jstring p1, jstring p2) {
    int w1, h1, w2, h2;
    if (!file_size(env, p1, &w1, &h1) || !file_size(env, p2, &w2, &h2) || h1 == 0 || h2 == 0) { throw_io(env, "cannot read image"); return 0; }
    double a1 = (double) w1 / h1, a2 = (double) w2 / h2;
    return a1 < a2 ? a1 / a2 : a2 / a1;
}

JNIEXPORT void JNICALL Java_de_brilaro_cwassistant_support_BitmapProvider_cleanImageCache(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_de_brilaro_cwassistant_support_BitmapProvider_cleanEvaluatorCache(JNIEnv *env, jclass c) {}
