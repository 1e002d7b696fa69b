/*
 * Stand-in for the device's native "encrypt" library that DataEncrypt loads. It answers only
 * getKey, with the bytes of the environment variable OTA_DEVICE_KEY (empty when unset): the
 * device key is a setting of the machine that runs the app. Nothing is encrypted or decrypted.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL Java_com_drametix_dataencryption_DataEncrypt_getKey(JNIEnv *env, jclass cls) {
    const char *key = getenv("OTA_DEVICE_KEY");
    jsize length = key == NULL ? 0 : (jsize) strlen(key);
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (length > 0) {
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) key);
    }
    return result;
}
