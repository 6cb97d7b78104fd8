/*
 * Stand-in for the acceleration libraries (libTKHooklib, libonehook, libnghttp2maa), which can't
 * be had here (see README.md). It is built on the machine by the stubs module and copied into the
 * test APKs' assets as arm/<library>, where HttpOptimizer.loadLibrary takes it from. The hook
 * switches do nothing here; startProxy starts stubs.MaaProxy, a local HTTP proxy that
 * forwards each request to its real target, and returns its port.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_mivaro_maa_utils_HookUtils_setHookEnabled(JNIEnv *env, jclass cls, jboolean enabled) {
}

JNIEXPORT void JNICALL Java_com_mivaro_maa_utils_HookUtils_SetSnpxConfig(JNIEnv *env, jclass cls, jstring config) {
}

JNIEXPORT void JNICALL Java_com_mivaro_maa_utils_HookUtils_setDnsTaskCheck(JNIEnv *env, jclass cls, jint check) {
}

JNIEXPORT jint JNICALL Java_com_mivaro_maa_utils_HookUtils_startProxy(JNIEnv *env, jclass cls, jstring parameter) {
    jclass proxy = (*env)->FindClass(env, "stubs/MaaProxy");
    if (proxy == NULL) {
        return 0;
    }
    jmethodID start = (*env)->GetStaticMethodID(env, proxy, "start", "()I");
    return start == NULL ? 0 : (*env)->CallStaticIntMethod(env, proxy, start);
}

JNIEXPORT void JNICALL Java_com_mivaro_maa_utils_HookUtils_snpxActive(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_mivaro_maa_utils_HookUtils_setNetworkType(JNIEnv *env, jclass cls, jstring type) {
}
