/*
 * Stand-in for the native backend libilapp, which is not part of this repository.
 * Each of the 14 native callbacks of UIDriver, OSDriver and BTDriver writes one line to the
 * Android log (android.util.Log.i, tag "ilapp"): the method's name, then each argument after one
 * space (strings as they are, booleans as true/false, ints in decimal, byte arrays in upper-case
 * hex). It holds none of the backend's logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Logs name and the arguments that types describes: s string, z boolean, i int, b byte array. */
static void logCall(JNIEnv *env, const char *name, const char *types, ...)
{
    char line[8192];
    size_t len = snprintf(line, sizeof(line), "%s", name);
    va_list args;
    va_start(args, types);
    for (const char *t = types; *t && len < sizeof(line) - 1; t++) {
        len += snprintf(line + len, sizeof(line) - len, " ");
        if (*t == 's') {
            jstring str = va_arg(args, jstring);
            const char *chars = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
            len += snprintf(line + len, sizeof(line) - len, "%s", chars ? chars : "null");
            if (chars) (*env)->ReleaseStringUTFChars(env, str, chars);
        } else if (*t == 'z') {
            len += snprintf(line + len, sizeof(line) - len, "%s", va_arg(args, int) ? "true" : "false");
        } else if (*t == 'i') {
            len += snprintf(line + len, sizeof(line) - len, "%d", va_arg(args, int));
        } else if (*t == 'b') {
            jbyteArray data = va_arg(args, jbyteArray);
            jsize count = data ? (*env)->GetArrayLength(env, data) : 0;
            jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
            for (jsize k = 0; k < count && len < sizeof(line) - 3; k++)
                len += snprintf(line + len, sizeof(line) - len, "%02X", (unsigned char)bytes[k]);
            if (bytes) (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        }
        if (len > sizeof(line) - 1) len = sizeof(line) - 1;
    }
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ilapp"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_caltanex_UIDriver_onReceiveUiMessage(JNIEnv *env, jclass c, jstring json)
{ logCall(env, "onReceiveUiMessage", "s", json); }

JNIEXPORT void JNICALL Java_com_caltanex_OSDriver_onBackButtonPress(JNIEnv *env, jclass c)
{ logCall(env, "onBackButtonPress", ""); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_cbInit(JNIEnv *env, jclass c)
{ logCall(env, "cbInit", ""); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_cbRequestLocationPermission(JNIEnv *env, jclass c, jboolean gpsEnabled)
{ logCall(env, "cbRequestLocationPermission", "z", (int)gpsEnabled); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onDeviceDiscovered(JNIEnv *env, jclass c, jstring address, jstring name)
{ logCall(env, "onDeviceDiscovered", "ss", address, name); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onServicesDiscovered(JNIEnv *env, jclass c, jint status)
{ logCall(env, "onServicesDiscovered", "i", (int)status); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onCharacteristicRead(JNIEnv *env, jclass c, jint handle, jbyteArray data, jint status)
{ logCall(env, "onCharacteristicRead", "ibi", (int)handle, data, (int)status); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onCharacteristicWrite(JNIEnv *env, jclass c, jint handle, jint status)
{ logCall(env, "onCharacteristicWrite", "ii", (int)handle, (int)status); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onCharacteristicChanged(JNIEnv *env, jclass c, jint handle, jbyteArray data, jint status)
{ logCall(env, "onCharacteristicChanged", "ibi", (int)handle, data, (int)status); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onConnectionInvalidated(JNIEnv *env, jclass c)
{ logCall(env, "onConnectionInvalidated", ""); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onReadRemoteRssi(JNIEnv *env, jclass c, jint rssi, jint status)
{ logCall(env, "onReadRemoteRssi", "ii", (int)rssi, (int)status); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onMtuChanged(JNIEnv *env, jclass c, jint mtu, jint status)
{ logCall(env, "onMtuChanged", "ii", (int)mtu, (int)status); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onDescriptorWrite(JNIEnv *env, jclass c, jint handle, jboolean enableNotification, jboolean enableIndication, jint status)
{ logCall(env, "onDescriptorWrite", "izzi", (int)handle, (int)enableNotification, (int)enableIndication, (int)status); }

JNIEXPORT void JNICALL Java_com_caltanex_BTDriver_onConnectionStateChanged(JNIEnv *env, jclass c, jint newState, jint status)
{ logCall(env, "onConnectionStateChanged", "ii", (int)newState, (int)status); }
