/*
 * Stand-in for the native part of com.brilaro.wdg (library "wdg"): MemoryManager's memory functions and
 * UtilBitmap's pixel operations, written for real on plain C memory. The ffmpeg video decoder behind
 * com.brilaro.wdg.ffmpeg.impl.VideoData is in ffmpeg.c beside this file.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void throw_oom(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* ---- com.brilaro.wdg.MemoryManager ---- */

JNIEXPORT jobject JNICALL Java_com_brilaro_wdg_MemoryManager_nativeMalloc(JNIEnv *env, jclass clazz, jlong size) {
    void *p = malloc(size > 0 ? (size_t) size : 1);
    if (!p) {
        throw_oom(env, "malloc failed");
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, p, size);
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_MemoryManager_nativeFree(JNIEnv *env, jclass clazz, jobject bb) {
    if (bb) free((*env)->GetDirectBufferAddress(env, bb));
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_MemoryManager_nativeGetPhysicalMemorySize(JNIEnv *env, jclass clazz) {
    long pages = sysconf(_SC_PHYS_PAGES);
    long size = sysconf(_SC_PAGESIZE);
    if (pages <= 0 || size <= 0) return 1L << 30;
    return (jlong) pages * (jlong) size;
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_MemoryManager_nativeMallocPointer(JNIEnv *env, jclass clazz, jlong size) {
    void *p = malloc(size > 0 ? (size_t) size : 1);
    if (!p) throw_oom(env, "malloc failed");
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_MemoryManager_nativeFreePointer(JNIEnv *env, jclass clazz, jlong address) {
    free((void *) (intptr_t) address);
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_MemoryManager_nativeGetPointerFromByteBuffer(JNIEnv *env, jclass clazz, jobject bb) {
    return (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, bb);
}

JNIEXPORT jobject JNICALL Java_com_brilaro_wdg_MemoryManager_nativeGetByteBufferFromPointer(JNIEnv *env, jclass clazz, jlong address, jlong length) {
    return (*env)->NewDirectByteBuffer(env, (void *) (intptr_t) address, length);
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_MemoryManager_nativeCopyBB2BB(JNIEnv *env, jclass clazz, jobject source, jlong sourceOffset,
                                                                        jobject dest, jlong destOffset, jlong numBytes) {
    uint8_t *s = (*env)->GetDirectBufferAddress(env, source);
    uint8_t *d = (*env)->GetDirectBufferAddress(env, dest);
    if (!s || !d || numBytes <= 0) return;
    memmove(d + destOffset, s + sourceOffset, (size_t) numBytes);
}

/* ---- com.brilaro.wdg.UtilBitmap ---- */

/* copies the source region [srcL,srcR[ x [srcT,srcB[ to (dstX,dstY), clipped to both bitmaps; 4 bytes a pixel */
JNIEXPORT void JNICALL Java_com_brilaro_wdg_UtilBitmap_nativeBlit8888(JNIEnv *env, jclass clazz, jobject src, jobject dst, jint srcW, jint srcH,
                                                                    jint dstW, jint dstH, jint dstX, jint dstY, jint srcL, jint srcT, jint srcR, jint srcB) {
    uint32_t *s = (*env)->GetDirectBufferAddress(env, src);
    uint32_t *d = (*env)->GetDirectBufferAddress(env, dst);
    if (!s || !d) return;
    if (srcL < 0) { dstX -= srcL; srcL = 0; }
    if (srcT < 0) { dstY -= srcT; srcT = 0; }
    if (srcR > srcW) srcR = srcW;
    if (srcB > srcH) srcB = srcH;
    if (dstX < 0) { srcL -= dstX; dstX = 0; }
    if (dstY < 0) { srcT -= dstY; dstY = 0; }
    if (dstX + (srcR - srcL) > dstW) srcR = srcL + dstW - dstX;
    if (dstY + (srcB - srcT) > dstH) srcB = srcT + dstH - dstY;
    for (int y = srcT; y < srcB; y++) {
        if (srcR > srcL)
            memcpy(d + (size_t) (dstY + y - srcT) * dstW + dstX, s + (size_t) y * srcW + srcL, (size_t) (srcR - srcL) * 4);
    }
}

/* the alpha (4th byte of each 8888 pixel) into an 8 bit buffer */
JNIEXPORT void JNICALL Java_com_brilaro_wdg_UtilBitmap_nExtractAlpha(JNIEnv *env, jclass clazz, jobject src, jobject dst, jlong pixelCount) {
    uint8_t *s = (*env)->GetDirectBufferAddress(env, src);
    uint8_t *d = (*env)->GetDirectBufferAddress(env, dst);
    if (!s || !d) return;
    for (jlong i = 0; i < pixelCount; i++) d[i] = s[i * 4 + 3];
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_UtilBitmap_nativeConvertGrayscaleTo8888(JNIEnv *env, jclass clazz, jint width, jint height, jlong src, jlong dst) {
    uint8_t *s = (uint8_t *) (intptr_t) src, *d = (uint8_t *) (intptr_t) dst;
    size_t n = (size_t) width * height;
    for (size_t i = 0; i < n; i++) {
        d[i * 4] = d[i * 4 + 1] = d[i * 4 + 2] = s[i];
        d[i * 4 + 3] = 0xFF;
    }
}

/* luma (ITU-R BT.601) of each 8888 pixel; the channel order R,G,B,A is assumed */
JNIEXPORT void JNICALL Java_com_brilaro_wdg_UtilBitmap_nativeConvert8888ToGrayscale(JNIEnv *env, jclass clazz, jint width, jint height, jlong src, jlong dst) {
    uint8_t *s = (uint8_t *) (intptr_t) src, *d = (uint8_t *) (intptr_t) dst;
    size_t n = (size_t) width * height;
    for (size_t i = 0; i < n; i++) d[i] = (uint8_t) ((299 * s[i * 4] + 587 * s[i * 4 + 1] + 114 * s[i * 4 + 2] + 500) / 1000);
}

/* destination channel c of each pixel = source channel channelOrder[c] (0 if the source has no such channel) */
JNIEXPORT void JNICALL Java_com_brilaro_wdg_UtilBitmap_shufflePixels(JNIEnv *env, jclass clazz, jint nPixels, jobject src, jint srcBpp,
                                                                   jobject dst, jint dstBpp, jintArray channelOrder, jintArray tempPixels) {
    uint8_t *s = (*env)->GetDirectBufferAddress(env, src);
    uint8_t *d = (*env)->GetDirectBufferAddress(env, dst);
    if (!s || !d || dstBpp <= 0 || dstBpp > 16) return;
    jint order[16];
    (*env)->GetIntArrayRegion(env, channelOrder, 0, dstBpp, order);
    uint8_t tmp[16];
    for (jint i = 0; i < nPixels; i++) {
        for (jint c = 0; c < dstBpp; c++) tmp[c] = order[c] >= 0 && order[c] < srcBpp ? s[(size_t) i * srcBpp + order[c]] : 0;
        memcpy(d + (size_t) i * dstBpp, tmp, dstBpp);
    }
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_UtilBitmap_nativeContainsTransparentPixelPRE8888(JNIEnv *env, jclass clazz, jlong ptr, jlong length) {
    uint8_t *p = (uint8_t *) (intptr_t) ptr;
    for (jlong i = 0; i < length; i++)
        if (p[i * 4 + 3] != 0xFF) return JNI_TRUE;
    return JNI_FALSE;
}

/* average of each of the 4 channels over the region, into va[0..3] */
JNIEXPORT void JNICALL Java_com_brilaro_wdg_UtilBitmap_n_1getAveragePixelValues(JNIEnv *env, jclass clazz, jobject buf, jint w, jint h,
                                                                              jint left, jint top, jint right, jint bottom, jintArray va) {
    uint8_t *p = (*env)->GetDirectBufferAddress(env, buf);
    if (!p) return;
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    if (right > w) right = w;
    if (bottom > h) bottom = h;
    uint64_t sum[4] = {0, 0, 0, 0};
    uint64_t n = 0;
    for (jint y = top; y < bottom; y++)
        for (jint x = left; x < right; x++, n++)
            for (int c = 0; c < 4; c++) sum[c] += p[((size_t) y * w + x) * 4 + c];
    jint out[4] = {0, 0, 0, 0};
    if (n > 0)
        for (int c = 0; c < 4; c++) out[c] = (jint) (sum[c] / n);
    jsize len = (*env)->GetArrayLength(env, va);
    (*env)->SetIntArrayRegion(env, va, 0, len < 4 ? len : 4, out);
}
