/*
 * Stand-in for libDc3Media, the native peer of com.dc3.media.VideoFrame2. The real library uploads the
 * frame into a GL texture and draws it, which is the renderer's work: this stand-in keeps the frame's size
 * and buffer, and binds, unbinds and renders nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
	int width, height, bpp;
	void *buffer;
} Peer;

#define PEER(p) ((Peer *)(intptr_t)(p))

JNIEXPORT jlong JNICALL Java_com_dc3_media_VideoFrame2_createPeer(JNIEnv *env, jobject obj)
{
	return (jlong)(intptr_t)calloc(1, sizeof(Peer));
}

JNIEXPORT void JNICALL Java_com_dc3_media_VideoFrame2_destroyPeer(JNIEnv *env, jobject obj, jlong peer)
{
	free(PEER(peer));
}

JNIEXPORT jboolean JNICALL Java_com_dc3_media_VideoFrame2_native_1create(JNIEnv *env, jobject obj,
		jint w, jint h, jint bpp, jlong peer, jlong buffer)
{
	PEER(peer)->width = w;
	PEER(peer)->height = h;
	PEER(peer)->bpp = bpp;
	PEER(peer)->buffer = (void *)(intptr_t)buffer;
	return buffer != 0;
}

JNIEXPORT void JNICALL Java_com_dc3_media_VideoFrame2_native_1destroy(JNIEnv *env, jobject obj, jlong peer)
{
	PEER(peer)->buffer = NULL;
}

JNIEXPORT void JNICALL Java_com_dc3_media_VideoFrame2_native_1bindTexture(JNIEnv *env, jobject obj, jlong peer)
{
}

JNIEXPORT void JNICALL Java_com_dc3_media_VideoFrame2_native_1unbindTexture(JNIEnv *env, jobject obj, jlong peer)
{
}

JNIEXPORT void JNICALL Java_com_dc3_media_VideoFrame2_native_1render(JNIEnv *env, jobject obj, jlong peer)
{
}
