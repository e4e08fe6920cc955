/*
 * libImg: the native side of com.dc3.image (ColorConverter, KalmanFilter2D, BitmapHelper,
 * SURFExtractor, SURFMatcher).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static unsigned char clamp(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* BT.601 YCbCr to RGB of one pixel */
static void yuv2rgb(int y, int u, int v, int *r, int *g, int *b)
{
	y = y < 16 ? 0 : y - 16;
	u -= 128;
	v -= 128;
	*r = clamp((298 * y + 409 * v + 128) >> 8);
	*g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
	*b = clamp((298 * y + 516 * u + 128) >> 8);
}

/* NV21: w*h luma, then interleaved V/U at half resolution */
static void nv21_pixel(const unsigned char *in, int w, int h, int x, int y, int *r, int *g, int *b)
{
	const unsigned char *vu = in + w * h + (y >> 1) * w + (x & ~1);
	yuv2rgb(in[y * w + x], vu[1], vu[0], r, g, b);
}

/* one little-endian RGB565 pixel to 8-bit r, g, b */
static void rgb565_pixel(const unsigned char *p, int *r, int *g, int *b)
{
	int v = p[0] | (p[1] << 8);
	*r = ((v >> 11) & 0x1f) << 3 | ((v >> 11) & 0x1f) >> 2;
	*g = ((v >> 5) & 0x3f) << 2 | ((v >> 5) & 0x3f) >> 4;
	*b = (v & 0x1f) << 3 | (v & 0x1f) >> 2;
}

JNIEXPORT jlong JNICALL Java_com_dc3_image_ColorConverter_createPeer(JNIEnv *env, jobject obj)
{
	return (jlong)(intptr_t)calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL Java_com_dc3_image_ColorConverter_releasePeer(JNIEnv *env, jobject obj, jlong peer)
{
	free((void *)(intptr_t)peer);
}

static void rgb565_to_24(JNIEnv *env, jbyteArray in, int w, int h, jbyteArray out, int bgr)
{
	unsigned char *src = (unsigned char *)(*env)->GetByteArrayElements(env, in, NULL);
	unsigned char *dst = (unsigned char *)(*env)->GetByteArrayElements(env, out, NULL);
	int i;
	for (i = 0; i < w * h; i++) {
		int r, g, b;
		rgb565_pixel(src + 2 * i, &r, &g, &b);
		dst[3 * i + (bgr ? 2 : 0)] = r;
		dst[3 * i + 1] = g;
		dst[3 * i + (bgr ? 0 : 2)] = b;
	}
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)src, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, (jbyte *)dst, 0);
}

JNIEXPORT void JNICALL Java_com_dc3_image_ColorConverter_rgb5652rgb24jni(JNIEnv *env, jobject obj, jlong peer,
		jbyteArray in, jint w, jint h, jbyteArray out)
{
	rgb565_to_24(env, in, w, h, out, 0);
}

JNIEXPORT void JNICALL Java_com_dc3_image_ColorConverter_rgb5652bgr24jni(JNIEnv *env, jobject obj, jlong peer,
		jbyteArray in, jint w, jint h, jbyteArray out)
{
	rgb565_to_24(env, in, w, h, out, 1);
}

/* w, h: the output size; with subsample the input is 2w x 2h and every second pixel is taken */
JNIEXPORT void JNICALL Java_com_dc3_image_ColorConverter_y420sp2rgbjni(JNIEnv *env, jobject obj, jlong peer,
		jbyteArray in, jint w, jint h, jintArray out, jboolean subsample, jboolean flip)
{
	unsigned char *src = (unsigned char *)(*env)->GetByteArrayElements(env, in, NULL);
	jint *dst = (*env)->GetIntArrayElements(env, out, NULL);
	int s = subsample ? 2 : 1;
	int x, y, r, g, b;
	for (y = 0; y < h; y++) {
		jint *row = dst + (flip ? h - 1 - y : y) * w;
		for (x = 0; x < w; x++) {
			nv21_pixel(src, w * s, h * s, x * s, y * s, &r, &g, &b);
			row[x] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
	}
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)src, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, out, dst, 0);
}

JNIEXPORT void JNICALL Java_com_dc3_image_ColorConverter_y420sp2rgb565jni(JNIEnv *env, jobject obj, jlong peer,
		jbyteArray in, jint w, jint h, jbyteArray out, jboolean flipHorz, jboolean flipVert)
{
	unsigned char *src = (unsigned char *)(*env)->GetByteArrayElements(env, in, NULL);
	unsigned char *dst = (unsigned char *)(*env)->GetByteArrayElements(env, out, NULL);
	int x, y, r, g, b;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int o = (flipVert ? h - 1 - y : y) * w + (flipHorz ? w - 1 - x : x);
			int p;
			nv21_pixel(src, w, h, x, y, &r, &g, &b);
			p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
			dst[2 * o] = p & 0xff;
			dst[2 * o + 1] = p >> 8;
		}
	}
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)src, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, (jbyte *)dst, 0);
}

/* UYVY: U Y0 V Y1 for each pair of pixels */
JNIEXPORT void JNICALL Java_com_dc3_image_ColorConverter_y422ToRGBjni(JNIEnv *env, jobject obj, jlong peer,
		jbyteArray in, jint w, jint h, jintArray out)
{
	unsigned char *src = (unsigned char *)(*env)->GetByteArrayElements(env, in, NULL);
	jint *dst = (*env)->GetIntArrayElements(env, out, NULL);
	int i, r, g, b;
	for (i = 0; i < w * h; i++) {
		const unsigned char *q = src + (i & ~1) * 2;
		yuv2rgb(q[(i & 1) ? 3 : 1], q[0], q[2], &r, &g, &b);
		dst[i] = 0xff000000 | (r << 16) | (g << 8) | b;
	}
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)src, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, out, dst, 0);
}

/*
 * KalmanFilter2D: x and y each follow a constant-velocity model (position, speed), measured in position.
 */
typedef struct {
	float s[2][2];		/* position, speed of x and y */
	float P[2][2][2];	/* covariance of each axis */
} Kalman2D;

#define KF_Q 1e-2f	/* process noise */
#define KF_R 1.0f	/* measurement noise */

JNIEXPORT jlong JNICALL Java_com_dc3_image_KalmanFilter2D_createPeer(JNIEnv *env, jobject obj)
{
	return (jlong)(intptr_t)calloc(1, sizeof(Kalman2D));
}

JNIEXPORT void JNICALL Java_com_dc3_image_KalmanFilter2D_releasePeer(JNIEnv *env, jobject obj, jlong peer)
{
	free((void *)(intptr_t)peer);
}

JNIEXPORT void JNICALL Java_com_dc3_image_KalmanFilter2D__1init(JNIEnv *env, jobject obj, jfloat x, jfloat y, jlong peer)
{
	Kalman2D *k = (Kalman2D *)(intptr_t)peer;
	int a;
	memset(k, 0, sizeof(*k));
	k->s[0][0] = x;
	k->s[1][0] = y;
	for (a = 0; a < 2; a++) {
		k->P[a][0][0] = KF_R;
		k->P[a][1][1] = 100.0f;
	}
}

JNIEXPORT jfloatArray JNICALL Java_com_dc3_image_KalmanFilter2D__1predict(JNIEnv *env, jobject obj, jfloat x, jfloat y, jlong peer)
{
	Kalman2D *k = (Kalman2D *)(intptr_t)peer;
	float z[2] = { x, y };
	jfloat res[4];
	jfloatArray ret;
	int a;
	for (a = 0; a < 2; a++) {
		float *s = k->s[a];
		float (*P)[2] = k->P[a];
		float p00, p01, p11, inn, k0, k1;
		/* predict: s = F s, P = F P F' + Q with F = [1 1; 0 1] */
		s[0] += s[1];
		p00 = P[0][0] + 2 * P[0][1] + P[1][1] + KF_Q;
		p01 = P[0][1] + P[1][1];
		p11 = P[1][1] + KF_Q;
		/* update with the measured position */
		inn = z[a] - s[0];
		k0 = p00 / (p00 + KF_R);
		k1 = p01 / (p00 + KF_R);
		s[0] += k0 * inn;
		s[1] += k1 * inn;
		P[0][0] = (1 - k0) * p00;
		P[0][1] = P[1][0] = (1 - k0) * p01;
		P[1][1] = p11 - k1 * p01;
		res[a] = s[0];
		res[2 + a] = s[1];
	}
	ret = (*env)->NewFloatArray(env, 4);
	(*env)->SetFloatArrayRegion(env, ret, 0, 4, res);
	return ret;
}

/* BitmapHelper: RGB565 bytes into the Bitmap through its setPixels() */
JNIEXPORT void JNICALL Java_com_dc3_image_BitmapHelper_jniCopyPixelsFromBufferRGB565(JNIEnv *env, jclass cls,
		jbyteArray src, jint w, jint h, jobject bitmap)
{
	jclass bmcls = (*env)->GetObjectClass(env, bitmap);
	jmethodID setPixels = (*env)->GetMethodID(env, bmcls, "setPixels", "([IIIIIII)V");
	jintArray argb = (*env)->NewIntArray(env, w * h);
	unsigned char *in = (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL);
	jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
	int i;
	for (i = 0; i < w * h; i++) {
		int r, g, b;
		rgb565_pixel(in + 2 * i, &r, &g, &b);
		px[i] = 0xff000000 | (r << 16) | (g << 8) | b;
	}
	(*env)->ReleaseByteArrayElements(env, src, (jbyte *)in, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, argb, px, 0);
	(*env)->CallVoidMethod(env, bitmap, setPixels, argb, 0, w, 0, 0, w, h);
}

/*
 * SURF (upright): Hessian blob detection with box filters on the integral image over a few scales,
 * 64 float Haar wavelet descriptor per keypoint.
 * Block: int32 count (little-endian), then per keypoint float x, y, scale and 64 floats.
 */
#define SURF_DESC 64
#define SURF_REC (3 + SURF_DESC)
#define SURF_MAX 512
#define SURF_THRESHOLD 0.0008f

/* per thread: each extraction runs on its own thread */
static _Thread_local double *g_ii;
static _Thread_local int g_w, g_h;

/* sum over the box [x0,x1) x [y0,y1), clipped to the image */
static double box(int x0, int y0, int x1, int y1)
{
	x0 = x0 < 0 ? 0 : (x0 > g_w ? g_w : x0);
	x1 = x1 < 0 ? 0 : (x1 > g_w ? g_w : x1);
	y0 = y0 < 0 ? 0 : (y0 > g_h ? g_h : y0);
	y1 = y1 < 0 ? 0 : (y1 > g_h ? g_h : y1);
	return g_ii[y1 * (g_w + 1) + x1] - g_ii[y0 * (g_w + 1) + x1] - g_ii[y1 * (g_w + 1) + x0] + g_ii[y0 * (g_w + 1) + x0];
}

/* determinant of the Hessian approximated with filters of size l*3 at (x, y) */
static float hessian(int x, int y, int l)
{
	int L = 3 * l, hl = L / 2;
	double a = (double)L * L;
	double dxx = box(x - hl, y - l + 1, x + hl + 1, y + l) - 3 * box(x - l / 2, y - l + 1, x + l / 2 + 1, y + l);
	double dyy = box(x - l + 1, y - hl, x + l, y + hl + 1) - 3 * box(x - l + 1, y - l / 2, x + l, y + l / 2 + 1);
	double dxy = box(x + 1, y - l, x + l + 1, y) + box(x - l, y + 1, x, y + l + 1)
		- box(x - l, y - l, x, y) - box(x + 1, y + 1, x + l + 1, y + l + 1);
	dxx /= a; dyy /= a; dxy /= a;
	return (float)(dxx * dyy - 0.81 * dxy * dxy);
}

static void describe(float x, float y, float s, float *d)
{
	int i, j, u, v, k = 0;
	int hs = (int)(s + 0.5f);
	float norm = 0;
	if (hs < 1) hs = 1;
	for (i = -2; i < 2; i++) {
		for (j = -2; j < 2; j++) {
			float dx = 0, dy = 0, adx = 0, ady = 0;
			for (u = 0; u < 5; u++) {
				for (v = 0; v < 5; v++) {
					int px = (int)(x + (j * 5 + v) * s), py = (int)(y + (i * 5 + u) * s);
					float rx = (float)(box(px, py - hs, px + hs, py + hs) - box(px - hs, py - hs, px, py + hs));
					float ry = (float)(box(px - hs, py, px + hs, py + hs) - box(px - hs, py - hs, px + hs, py));
					dx += rx; dy += ry; adx += fabsf(rx); ady += fabsf(ry);
				}
			}
			d[k++] = dx; d[k++] = dy; d[k++] = adx; d[k++] = ady;
		}
	}
	for (k = 0; k < SURF_DESC; k++) norm += d[k] * d[k];
	norm = sqrtf(norm);
	if (norm > 0)
		for (k = 0; k < SURF_DESC; k++) d[k] /= norm;
}

JNIEXPORT jbyteArray JNICALL Java_com_dc3_image_SURFExtractor_jniExtractSURFFeatures(JNIEnv *env, jobject obj, jobject bitmap)
{
	static const int sizes[] = { 3, 5, 7, 9 };	/* lobe sizes of the 9, 15, 21, 27 filters */
	jclass bmcls = (*env)->GetObjectClass(env, bitmap);
	int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "getWidth", "()I"));
	int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "getHeight", "()I"));
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	float *resp, *rec = malloc(SURF_MAX * SURF_REC * sizeof(float));
	int n = 0, x, y, o;
	jint *px;
	jbyteArray ret;

	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bmcls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
	px = (*env)->GetIntArrayElements(env, pixels, NULL);
	g_w = w; g_h = h;
	g_ii = calloc((size_t)(w + 1) * (h + 1), sizeof(double));
	for (y = 0; y < h; y++) {
		double row = 0;
		for (x = 0; x < w; x++) {
			int p = px[y * w + x];
			row += (0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff)) / 255.0;
			g_ii[(y + 1) * (w + 1) + x + 1] = g_ii[y * (w + 1) + x + 1] + row;
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);

	resp = malloc(4 * (size_t)w * h * sizeof(float));
	for (o = 0; o < 4; o++)
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++)
				resp[(o * h + y) * w + x] = hessian(x, y, sizes[o]);
	/* local maxima in 3x3x3 above the threshold, on the two middle scales */
	for (o = 1; o < 3 && n < SURF_MAX; o++) {
		int border = 3 * sizes[o + 1];
		for (y = border; y < h - border && n < SURF_MAX; y++) {
			for (x = border; x < w - border && n < SURF_MAX; x++) {
				float v = resp[(o * h + y) * w + x];
				int dx, dy, dz, max = v > SURF_THRESHOLD;
				for (dz = -1; dz <= 1 && max; dz++)
					for (dy = -1; dy <= 1 && max; dy++)
						for (dx = -1; dx <= 1 && max; dx++)
							if ((dx || dy || dz) && resp[((o + dz) * h + y + dy) * w + x + dx] >= v)
								max = 0;
				if (max) {
					float s = 1.2f * (3 * sizes[o]) / 9.0f;
					float *r = rec + n * SURF_REC;
					r[0] = x; r[1] = y; r[2] = s;
					describe(x, y, s, r + 3);
					n++;
				}
			}
		}
	}
	ret = (*env)->NewByteArray(env, 4 + n * SURF_REC * 4);
	{
		unsigned char cnt[4] = { n & 0xff, (n >> 8) & 0xff, (n >> 16) & 0xff, (n >> 24) & 0xff };
		(*env)->SetByteArrayRegion(env, ret, 0, 4, (jbyte *)cnt);
		/* floats in the machine's order, which is little-endian on the supported machines */
		(*env)->SetByteArrayRegion(env, ret, 4, n * SURF_REC * 4, (jbyte *)rec);
	}
	free(resp); free(rec); free(g_ii);
	g_ii = NULL;
	return ret;
}

/* the number of keypoints of 'in' whose nearest neighbour in 'reg' is clearly nearer than the second */
JNIEXPORT jint JNICALL Java_com_dc3_image_SURFMatcher_jniGetNumMatches(JNIEnv *env, jobject obj, jbyteArray in, jbyteArray reg)
{
	jbyte *a = (*env)->GetByteArrayElements(env, in, NULL);
	jbyte *b = (*env)->GetByteArrayElements(env, reg, NULL);
	int na, nb, i, j, k, matches = 0;
	const float *da, *db;
	memcpy(&na, a, 4);
	memcpy(&nb, b, 4);
	da = (const float *)(a + 4);
	db = (const float *)(b + 4);
	for (i = 0; i < na; i++) {
		float best = 1e30f, second = 1e30f;
		for (j = 0; j < nb; j++) {
			float dist = 0;
			for (k = 0; k < SURF_DESC; k++) {
				float d = da[i * SURF_REC + 3 + k] - db[j * SURF_REC + 3 + k];
				dist += d * d;
			}
			if (dist < best) { second = best; best = dist; }
			else if (dist < second) second = dist;
		}
		if (nb > 0 && best < 0.36f * second)
			matches++;
	}
	(*env)->ReleaseByteArrayElements(env, in, a, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, reg, b, JNI_ABORT);
	return matches;
}
