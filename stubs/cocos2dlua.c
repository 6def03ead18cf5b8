/*
 * Stand-in for the game's native library, cocos2dlua (the cocos2d-x engine and the Lua game are
 * not rebuilt here). nativeGetImageData returns the bytes of the file at the path it is given;
 * every other call from Java to the game is reported through android.util.Log, tag "cocos2dlua",
 * as name(value), so that a run and a test see what reached the game.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *name, const char *value)
{
	size_t size = strlen(name) + strlen(value) + 3;
	char *text = malloc(size);
	snprintf(text, size, "%s(%s)", name, value);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dlua"), (*env)->NewStringUTF(env, text));
	free(text);
}

static void reportBoolean(JNIEnv *env, const char *name, jboolean value)
{
	report(env, name, value ? "true" : "false");
}

JNIEXPORT jbyteArray JNICALL Java_com_zentalia_common_Helper_nativeGetImageData(JNIEnv *env, jclass cls, jstring path)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(file, "rb");
	(*env)->ReleaseStringUTFChars(env, path, file);
	long size = 0;
	char *data = NULL;
	if (f != NULL && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) > 0) {
		data = malloc(size);
		rewind(f);
		if (fread(data, 1, size, f) != (size_t) size)
			size = 0;
	} else {
		size = 0;
	}
	if (f != NULL)
		fclose(f);
	jbyteArray bytes = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) data);
	free(data);
	return bytes;
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativeDialogOnClick(JNIEnv *env, jclass cls, jint which)
{
	char value[16];
	snprintf(value, sizeof value, "%d", which);
	report(env, "nativeDialogOnClick", value);
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativeTakePhoto(JNIEnv *env, jclass cls, jboolean isSuccess)
{
	reportBoolean(env, "nativeTakePhoto", isSuccess);
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativePickPhoto(JNIEnv *env, jclass cls, jboolean isSuccess)
{
	reportBoolean(env, "nativePickPhoto", isSuccess);
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativePlayVideoResult(JNIEnv *env, jclass cls, jboolean isFinish)
{
	reportBoolean(env, "nativePlayVideoResult", isFinish);
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativeOnImageSavedToGallery(JNIEnv *env, jclass cls, jboolean isSuccess)
{
	reportBoolean(env, "nativeOnImageSavedToGallery", isSuccess);
}

JNIEXPORT void JNICALL Java_com_zentalia_game_GZCocos2dxActivity_nativeSetupEnvironment(JNIEnv *env, jobject activity, jint platformCode, jboolean debugMode, jboolean enableEvent)
{
	char value[64];
	snprintf(value, sizeof value, "%d,%s,%s", platformCode, debugMode ? "true" : "false", enableEvent ? "true" : "false");
	report(env, "nativeSetupEnvironment", value);
}

JNIEXPORT void JNICALL Java_com_common_android_jni_JniAppIndexing_sendInfo(JNIEnv *env, jclass cls, jstring info)
{
	const char *text = (*env)->GetStringUTFChars(env, info, NULL);
	report(env, "sendInfo", text);
	(*env)->ReleaseStringUTFChars(env, info, text);
}
