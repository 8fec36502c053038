/*
 * Stand-in for the ffmpeg video decoder behind com.brilaro.wdg.ffmpeg.impl.VideoData (library "wdg"). There is no
 * decoder: creating a decoder answers 0 (VideoData then fails with "Instance creation failed"), the other calls
 * answer "nothing" (0, false, null).
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_getCurrentFrameWidth(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_getCurrentFrameHeight(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_getCurrentFrameTime(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_getCurrentFrameDuration(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_getCurrentFrameStreamIndex(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_GetCurrentFrame(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_Create(JNIEnv *env, jobject self, jobject a0) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_Destroy(JNIEnv *env, jobject self, jlong a0) {

}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_GetNumStreams(JNIEnv *env, jobject self, jlong a0) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_ReadFrame(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_GetStream(JNIEnv *env, jobject self, jint a0) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_DecodeCurrentFrame(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_ReadStreamInfo(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_seekFrame(JNIEnv *env, jobject self, jint a0, jfloat a1) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_isSeekable(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_GetFormatShortName(JNIEnv *env, jobject self, jlong a0) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brilaro_wdg_ffmpeg_impl_VideoData_GetFormatLongName(JNIEnv *env, jobject self, jlong a0) {
    return NULL;
}

