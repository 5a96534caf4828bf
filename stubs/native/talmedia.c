/*
 * Stand-in for the native media engine (libtalmedia, can't be had here): the JNI side of the
 * native methods of com.garrora.mediasdk, so the package's Java loads its library with
 * System.loadLibrary("talmedia") and runs. The engine does no media work: the settings are
 * taken, the device events and capture frames are dropped, and the audio render hands out
 * silence. Built by the pom into target/native/libtalmedia.so.
 */
#include <jni.h>
#include <string.h>

/* RtcSdkCommon: session settings, taken as given. */

JNIEXPORT jboolean JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_setAppId(JNIEnv *env, jclass cls, jstring appId) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_setUserId(JNIEnv *env, jclass cls, jstring userId) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_setDeviceType(JNIEnv *env, jclass cls, jstring deviceType) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_setOsType(JNIEnv *env, jclass cls, jstring osType) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_setOsVersion(JNIEnv *env, jclass cls, jstring osVersion) {
}

JNIEXPORT jboolean JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_setUserName(JNIEnv *env, jclass cls, jstring userName) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_setConfId(JNIEnv *env, jclass cls, jstring confId) {
    return JNI_TRUE;
}

/* No engine records a stream here: the message is not sent and no answer comes. */
JNIEXPORT jboolean JNICALL Java_com_garrora_mediasdk_RtcSdkCommon_SendRtmpRecordingMsg(JNIEnv *env, jclass cls, jobject msg, jobject callback) {
    return JNI_FALSE;
}

/* StatusChangeNotification: device events the engine would react to. */

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_StatusChangeNotification_sendEvent(JNIEnv *env, jclass cls, jint type, jint value) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_StatusChangeNotification_sendNetworkStatus(JNIEnv *env, jclass cls, jint status) {
}

/* CloudVideoCapture: camera frames and sizes handed to the engine. */

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_InitJni(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_onFrameAvailable(JNIEnv *env, jobject self, jobject camera) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_onPreviewFrame(JNIEnv *env, jobject self, jbyteArray data, jobject camera) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_onError(JNIEnv *env, jobject self, jint error, jobject camera) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_onSetPreviewSize(JNIEnv *env, jobject self, jint w, jint h, jint ow, jint oh, jint format, jint facing) {
}

JNIEXPORT jint JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_onCaptureSize(JNIEnv *env, jobject self, jint w, jint h, jint ow, jboolean mirror) {
    return 0;
}

/* Frames are left as captured. */
JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_pictureRotation(JNIEnv *env, jobject self, jbyteArray bytes, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight) {
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudVideoCapture_pictureRotationCrop(JNIEnv *env, jobject self, jbyteArray bytes, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight, jint restWidth, jint trans) {
}

/* CloudAudioCapture: recorded frames handed to the engine. */

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudAudioCapture_InitJni(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_com_garrora_mediasdk_CloudAudioCapture_recordFrame(JNIEnv *env, jobject self, jbyteArray frame, jint length, jlong nativeInstance) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudAudioCapture_onError(JNIEnv *env, jobject self, jint errorCode, jlong nativeInstance) {
}

/* CloudAudioRender: the engine has no sound to play, so each frame is silence. */

JNIEXPORT void JNICALL Java_com_garrora_mediasdk_CloudAudioRender_InitJni(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_com_garrora_mediasdk_CloudAudioRender_renderFrame(JNIEnv *env, jobject self, jbyteArray buffer, jint length, jlong index) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    memset(bytes, 0, length);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
    return length;
}
