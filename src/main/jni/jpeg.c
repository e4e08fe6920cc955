/*
 * libJPEG: the native side of com.dc3.image.jpeg.JpegCodec, over libjpeg.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

typedef struct {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
} ErrorMgr;

static void on_error(j_common_ptr cinfo)
{
	longjmp(((ErrorMgr *)cinfo->err)->jump, 1);
}

/* Decodes a JPEG from the buffer or, when it is NULL, from the file; header_only stops after the header.
 * Fills *rgb (3 bytes a pixel, malloc'd) and the size; returns 0 on failure. */
static int decode(const unsigned char *buf, unsigned long len, const char *fname, int resize,
		int header_only, unsigned char **rgb, int *w, int *h)
{
	struct jpeg_decompress_struct cinfo;
	ErrorMgr err;
	FILE *f = NULL;
	unsigned char *out = NULL;

	cinfo.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = on_error;
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&cinfo);
		if (f) fclose(f);
		free(out);
		return 0;
	}
	jpeg_create_decompress(&cinfo);
	if (buf) {
		jpeg_mem_src(&cinfo, buf, len);
	} else {
		if (!(f = fopen(fname, "rb"))) {
			jpeg_destroy_decompress(&cinfo);
			return 0;
		}
		jpeg_stdio_src(&cinfo, f);
	}
	jpeg_read_header(&cinfo, TRUE);
	if (resize > 1)
		cinfo.scale_denom = resize;
	cinfo.out_color_space = JCS_RGB;
	jpeg_calc_output_dimensions(&cinfo);
	*w = cinfo.output_width;
	*h = cinfo.output_height;
	if (!header_only) {
		jpeg_start_decompress(&cinfo);
		out = malloc((size_t)*w * *h * 3);
		while (cinfo.output_scanline < cinfo.output_height) {
			JSAMPROW row = out + (size_t)cinfo.output_scanline * *w * 3;
			jpeg_read_scanlines(&cinfo, &row, 1);
		}
		jpeg_finish_decompress(&cinfo);
		*rgb = out;
	}
	jpeg_destroy_decompress(&cinfo);
	if (f) fclose(f);
	return 1;
}

static int rgb565(const unsigned char *p)
{
	return ((p[0] >> 3) << 11) | ((p[1] >> 2) << 5) | (p[2] >> 3);
}

/* the decoded pixels into the RGB565 byte array, as many as fit */
static jboolean to_rgb565(JNIEnv *env, unsigned char *rgb, int w, int h, jbyteArray out)
{
	int n = (*env)->GetArrayLength(env, out) / 2, i;
	jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
	if (n > w * h) n = w * h;
	for (i = 0; i < n; i++) {
		int p = rgb565(rgb + 3 * i);
		dst[2 * i] = p & 0xff;
		dst[2 * i + 1] = p >> 8;
	}
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	free(rgb);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dc3_image_jpeg_JpegCodec_jniDecodeBufferToBufferRGB565(JNIEnv *env, jclass cls,
		jbyteArray in, jbyteArray out, jint resize)
{
	unsigned char *rgb;
	int w, h, ok;
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	ok = decode((unsigned char *)src, (*env)->GetArrayLength(env, in), NULL, resize, 0, &rgb, &w, &h);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	return ok ? to_rgb565(env, rgb, w, h, out) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dc3_image_jpeg_JpegCodec_jniDecodeFileToBufferRGB565(JNIEnv *env, jclass cls,
		jstring fname, jbyteArray out, jint resize)
{
	unsigned char *rgb;
	int w, h, ok;
	const char *name = (*env)->GetStringUTFChars(env, fname, NULL);
	ok = decode(NULL, 0, name, resize, 0, &rgb, &w, &h);
	(*env)->ReleaseStringUTFChars(env, fname, name);
	return ok ? to_rgb565(env, rgb, w, h, out) : JNI_FALSE;
}

/* decodes into the Bitmap through its setPixels(), within the Bitmap's size */
JNIEXPORT jboolean JNICALL Java_com_dc3_image_jpeg_JpegCodec_jniDecodeFileToBitmapRGB565(JNIEnv *env, jclass cls,
		jstring fname, jobject bitmap, jint resize)
{
	jclass bmcls = (*env)->GetObjectClass(env, bitmap);
	unsigned char *rgb;
	int w, h, bw, bh, x, y, ok;
	jintArray pixels;
	jint *px;
	const char *name = (*env)->GetStringUTFChars(env, fname, NULL);
	ok = decode(NULL, 0, name, resize, 0, &rgb, &w, &h);
	(*env)->ReleaseStringUTFChars(env, fname, name);
	if (!ok)
		return JNI_FALSE;
	bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "getWidth", "()I"));
	bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "getHeight", "()I"));
	if (bw > w) bw = w;
	if (bh > h) bh = h;
	pixels = (*env)->NewIntArray(env, bw * bh);
	px = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (y = 0; y < bh; y++)
		for (x = 0; x < bw; x++) {
			unsigned char *p = rgb + 3 * ((size_t)y * w + x);
			px[y * bw + x] = 0xff000000 | (p[0] << 16) | (p[1] << 8) | p[2];
		}
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
	free(rgb);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "setPixels", "([IIIIIII)V"),
			pixels, 0, bw, 0, 0, bw, bh);
	return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_dc3_image_jpeg_JpegCodec_jniEncodeBufferRGB565ToBufferJpeg(JNIEnv *env, jclass cls,
		jbyteArray in, jint width, jint height, jint quality, jboolean transpose)
{
	struct jpeg_compress_struct cinfo;
	ErrorMgr err;
	unsigned char *mem = NULL, *row;
	unsigned long len = 0;
	int ow = transpose ? height : width, oh = transpose ? width : height, x;
	unsigned char *src = (unsigned char *)(*env)->GetByteArrayElements(env, in, NULL);
	jbyteArray ret = NULL;

	row = malloc((size_t)ow * 3);
	cinfo.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = on_error;
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&cinfo);
		free(row);
		free(mem);
		(*env)->ReleaseByteArrayElements(env, in, (jbyte *)src, JNI_ABORT);
		return NULL;
	}
	jpeg_create_compress(&cinfo);
	jpeg_mem_dest(&cinfo, &mem, &len);
	cinfo.image_width = ow;
	cinfo.image_height = oh;
	cinfo.input_components = 3;
	cinfo.in_color_space = JCS_RGB;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, quality, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	while (cinfo.next_scanline < cinfo.image_height) {
		int y = cinfo.next_scanline;
		for (x = 0; x < ow; x++) {
			/* output pixel (x, y) is input pixel (y, x) when transposed */
			size_t i = transpose ? (size_t)x * width + y : (size_t)y * width + x;
			int p = src[2 * i] | (src[2 * i + 1] << 8);
			int r = (p >> 11) & 0x1f, g = (p >> 5) & 0x3f, b = p & 0x1f;
			row[3 * x] = (r << 3) | (r >> 2);
			row[3 * x + 1] = (g << 2) | (g >> 4);
			row[3 * x + 2] = (b << 3) | (b >> 2);
		}
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)src, JNI_ABORT);
	ret = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, ret, 0, len, (jbyte *)mem);
	free(mem);
	free(row);
	return ret;
}

static jboolean set_header(JNIEnv *env, jobject opts, int ok, int w, int h)
{
	jclass cls = (*env)->GetObjectClass(env, opts);
	if (!ok)
		return JNI_FALSE;
	(*env)->SetIntField(env, opts, (*env)->GetFieldID(env, cls, "outWidth", "I"), w);
	(*env)->SetIntField(env, opts, (*env)->GetFieldID(env, cls, "outHeight", "I"), h);
	(*env)->SetObjectField(env, opts, (*env)->GetFieldID(env, cls, "outMimeType", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, "image/jpeg"));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dc3_image_jpeg_JpegCodec_jniDecodeHeaderFromFile(JNIEnv *env, jclass cls,
		jstring fname, jobject opts)
{
	int w = 0, h = 0, ok;
	const char *name = (*env)->GetStringUTFChars(env, fname, NULL);
	ok = decode(NULL, 0, name, 0, 1, NULL, &w, &h);
	(*env)->ReleaseStringUTFChars(env, fname, name);
	return set_header(env, opts, ok, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_dc3_image_jpeg_JpegCodec_jniDecodeHeaderFromBuffer(JNIEnv *env, jclass cls,
		jbyteArray in, jobject opts)
{
	int w = 0, h = 0, ok;
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	ok = decode((unsigned char *)src, (*env)->GetArrayLength(env, in), NULL, 0, 1, NULL, &w, &h);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	return set_header(env, opts, ok, w, h);
}
