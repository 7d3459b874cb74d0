/*
 * Stand-in for the Whisper speech-recognition library (beez_whisper): no speech model is to be had
 * here, so it recognises no words. nativeInit gives a handle for a model file it can read and 0
 * otherwise; nativeTranscribe answers UTF-8 "LANGUAGE\nTEXT", LANGUAGE being the language asked
 * for and TEXT saying how many seconds of 16 kHz audio it heard; nativeFree frees the handle.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct {
    long model_bytes;
} model;

JNIEXPORT jlong JNICALL Java_com_synelor_app_WhisperEngine_nativeInit(JNIEnv *env, jobject self, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *in = fopen(file, "rb");
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (in == NULL) {
        return 0;
    }
    model *m = malloc(sizeof(model));
    fseek(in, 0, SEEK_END);
    m->model_bytes = ftell(in);
    fclose(in);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jbyteArray JNICALL Java_com_synelor_app_WhisperEngine_nativeTranscribe(JNIEnv *env, jobject self, jlong handle,
        jfloatArray samples, jstring language, jint threads, jstring prompt, jint beam_size) {
    if (handle == 0 || samples == NULL) {
        return NULL;
    }
    double seconds = (*env)->GetArrayLength(env, samples) / 16000.0;
    const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
    char out[256];
    int n = snprintf(out, sizeof out, "%s\nheard %.2f seconds of audio", lang, seconds);
    (*env)->ReleaseStringUTFChars(env, language, lang);
    if (n < 0 || n >= (int) sizeof out) {
        return NULL;
    }
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) out);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_synelor_app_WhisperEngine_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    free((model *) (intptr_t) handle);
}
