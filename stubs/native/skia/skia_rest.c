/*
 * Stand-in for the Skia renderer (library "skia"), continued: the drawing calls of
 * com.brilaro.wdg.skia.Canvas for lines, text, arcs and paths. They draw nothing.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Canvas_nativeDrawLine(JNIEnv *env, jclass clazz, jlong a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4, jlong a5) {

}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Canvas_nativeDrawPosGlyphs(JNIEnv *env, jclass clazz, jlong a0, jcharArray a1, jfloatArray a2, jint a3, jlong a4) {

}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Canvas_nativeDrawPosUTF32(JNIEnv *env, jclass clazz, jlong a0, jintArray a1, jfloatArray a2, jint a3, jlong a4) {

}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Canvas_nativeDrawText(JNIEnv *env, jclass clazz, jlong a0, jstring a1, jfloat a2, jfloat a3, jlong a4) {

}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Canvas_nativeDrawArc(JNIEnv *env, jclass clazz, jlong a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jboolean a7, jlong a8) {

}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_skia_Canvas_nativeDrawPath(JNIEnv *env, jclass clazz, jlong a0, jlong a1, jlong a2) {

}

