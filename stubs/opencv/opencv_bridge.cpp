/*
 * Stand-in for OpenCV 2.4.13's libopencv_java2413 on machines for which no 2.4 natives are served
 * (x86_64 takes the library inside org.openpnp:opencv). It implements the JNI entry points of the
 * openpnp 2.4.13 Java classes that the project reaches (Mat and the MatOf* classes, Core, Imgproc,
 * CascadeClassifier), each handing the work to the OpenCV of the machine (Debian's libopencv-dev).
 */
#include <jni.h>
#include <cstring>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

using namespace cv;

#define MAT(p) ((Mat *)(intptr_t)(p))
#define FN(cls, name) JNICALL Java_org_opencv_##cls##_##name

static void throwJava(JNIEnv *env, const char *msg)
{
	jclass cls = env->FindClass("org/opencv/core/CvException");
	if (!cls)
		cls = env->FindClass("java/lang/Exception");
	env->ThrowNew(cls, msg);
}

#define TRY try {
#define CATCH(ret) } catch (const std::exception &e) { throwJava(env, e.what()); return ret; }

extern "C" {

/* ---------------- Mat ---------------- */

JNIEXPORT jlong FN(core_Mat, n_1Mat__)(JNIEnv *, jclass) { return (jlong) new Mat(); }

JNIEXPORT jlong FN(core_Mat, n_1Mat__III)(JNIEnv *env, jclass, jint rows, jint cols, jint type)
{
	TRY return (jlong) new Mat(rows, cols, type); CATCH(0)
}

JNIEXPORT jlong FN(core_Mat, n_1Mat__DDI)(JNIEnv *env, jclass, jdouble w, jdouble h, jint type)
{
	TRY return (jlong) new Mat(Size((int)w, (int)h), type); CATCH(0)
}

JNIEXPORT void FN(core_Mat, n_1create__JIII)(JNIEnv *env, jclass, jlong self, jint rows, jint cols, jint type)
{
	TRY MAT(self)->create(rows, cols, type); CATCH()
}

JNIEXPORT void FN(core_Mat, n_1create__JDDI)(JNIEnv *env, jclass, jlong self, jdouble w, jdouble h, jint type)
{
	TRY MAT(self)->create(Size((int)w, (int)h), type); CATCH()
}

JNIEXPORT void FN(core_Mat, n_1release)(JNIEnv *, jclass, jlong self) { MAT(self)->release(); }
JNIEXPORT void FN(core_Mat, n_1delete)(JNIEnv *, jclass, jlong self) { delete MAT(self); }
JNIEXPORT jint FN(core_Mat, n_1rows)(JNIEnv *, jclass, jlong self) { return MAT(self)->rows; }
JNIEXPORT jint FN(core_Mat, n_1cols)(JNIEnv *, jclass, jlong self) { return MAT(self)->cols; }
JNIEXPORT jint FN(core_Mat, n_1type)(JNIEnv *, jclass, jlong self) { return MAT(self)->type(); }
JNIEXPORT jint FN(core_Mat, n_1channels)(JNIEnv *, jclass, jlong self) { return MAT(self)->channels(); }
JNIEXPORT jint FN(core_Mat, n_1depth)(JNIEnv *, jclass, jlong self) { return MAT(self)->depth(); }
JNIEXPORT jint FN(core_Mat, n_1dims)(JNIEnv *, jclass, jlong self) { return MAT(self)->dims; }
JNIEXPORT jlong FN(core_Mat, n_1total)(JNIEnv *, jclass, jlong self) { return MAT(self)->total(); }
JNIEXPORT jlong FN(core_Mat, n_1elemSize)(JNIEnv *, jclass, jlong self) { return MAT(self)->elemSize(); }
JNIEXPORT jboolean FN(core_Mat, n_1empty)(JNIEnv *, jclass, jlong self) { return MAT(self)->empty(); }
JNIEXPORT jboolean FN(core_Mat, n_1isContinuous)(JNIEnv *, jclass, jlong self) { return MAT(self)->isContinuous(); }
JNIEXPORT jlong FN(core_Mat, n_1dataAddr)(JNIEnv *, jclass, jlong self) { return (jlong) MAT(self)->data; }
JNIEXPORT jlong FN(core_Mat, n_1clone)(JNIEnv *, jclass, jlong self) { return (jlong) new Mat(MAT(self)->clone()); }

JNIEXPORT jdoubleArray FN(core_Mat, n_1size)(JNIEnv *env, jclass, jlong self)
{
	jdouble s[2] = { (jdouble)MAT(self)->cols, (jdouble)MAT(self)->rows };
	jdoubleArray ret = env->NewDoubleArray(2);
	env->SetDoubleArrayRegion(ret, 0, 2, s);
	return ret;
}

JNIEXPORT jint FN(core_Mat, n_1checkVector__JIIZ)(JNIEnv *, jclass, jlong self, jint ch, jint depth, jboolean cont)
{
	return MAT(self)->checkVector(ch, depth, cont);
}

JNIEXPORT jint FN(core_Mat, n_1checkVector__JII)(JNIEnv *, jclass, jlong self, jint ch, jint depth)
{
	return MAT(self)->checkVector(ch, depth);
}

JNIEXPORT jint FN(core_Mat, n_1checkVector__JI)(JNIEnv *, jclass, jlong self, jint ch)
{
	return MAT(self)->checkVector(ch);
}

JNIEXPORT void FN(core_Mat, n_1copyTo__JJ)(JNIEnv *env, jclass, jlong self, jlong m)
{
	TRY MAT(self)->copyTo(*MAT(m)); CATCH()
}

JNIEXPORT jlong FN(core_Mat, n_1setTo__JDDDD)(JNIEnv *env, jclass, jlong self, jdouble s0, jdouble s1, jdouble s2, jdouble s3)
{
	TRY return (jlong) new Mat(MAT(self)->setTo(Scalar(s0, s1, s2, s3))); CATCH(0)
}

/* Copies count elements between the array and the Mat from (row, col) on; returns the bytes copied. */
static int copyElements(JNIEnv *env, jlong self, jint row, jint col, jint count, jarray arr, size_t size, bool put)
{
	Mat *m = MAT(self);
	if (row < 0 || col < 0 || row >= m->rows || col >= m->cols) {
		throwJava(env, "Mat: row or col out of range");
		return 0;
	}
	size_t bytes = (size_t)count * size;
	size_t rest = ((size_t)(m->rows - row) * m->cols - col) * m->elemSize();
	if (bytes > rest)
		bytes = rest;
	char *buf = (char *)env->GetPrimitiveArrayCritical(arr, 0);
	size_t done = 0;
	for (int r = row; done < bytes; r++) {
		uchar *p = m->ptr(r, r == row ? col : 0);
		size_t n = std::min(bytes - done, (size_t)(m->ptr(r) + m->cols * m->elemSize() - p));
		if (put)
			memcpy(p, buf + done, n);
		else
			memcpy(buf + done, p, n);
		done += n;
	}
	env->ReleasePrimitiveArrayCritical(arr, buf, put ? JNI_ABORT : 0);
	return (int)bytes;
}

#define PUTGET(suffix, jtype) \
JNIEXPORT jint FN(core_Mat, nPut##suffix)(JNIEnv *env, jclass, jlong self, jint row, jint col, jint count, jarray data) \
{ return copyElements(env, self, row, col, count, data, sizeof(jtype), true); } \
JNIEXPORT jint FN(core_Mat, nGet##suffix)(JNIEnv *env, jclass, jlong self, jint row, jint col, jint count, jarray data) \
{ return copyElements(env, self, row, col, count, data, sizeof(jtype), false); }

PUTGET(B, jbyte)
PUTGET(S, jshort)
PUTGET(I, jint)
PUTGET(F, jfloat)

/* doubles are converted to the Mat's depth, element by element */
JNIEXPORT jint FN(core_Mat, nPutD)(JNIEnv *env, jclass, jlong self, jint row, jint col, jint count, jdoubleArray data)
{
	Mat *m = MAT(self);
	int cn = m->channels();
	int start = (row * m->cols + col) * cn, total = (int)m->total() * cn, i;
	jdouble *d = env->GetDoubleArrayElements(data, 0);
	Mat flat = m->reshape(1, 1);
	for (i = 0; i < count && start + i < total; i++) {
		Mat one(1, 1, CV_64F, Scalar(d[i]));
		one.convertTo(flat.colRange(start + i, start + i + 1), flat.depth());
	}
	env->ReleaseDoubleArrayElements(data, d, JNI_ABORT);
	return i * (int)m->elemSize1();
}

JNIEXPORT jint FN(core_Mat, nGetD)(JNIEnv *env, jclass, jlong self, jint row, jint col, jint count, jdoubleArray data)
{
	Mat *m = MAT(self);
	int cn = m->channels();
	int start = (row * m->cols + col) * cn, total = (int)m->total() * cn, n = std::min(count, total - start);
	Mat part;
	m->reshape(1, 1).colRange(start, start + n).convertTo(part, CV_64F);
	env->SetDoubleArrayRegion(data, 0, n, (jdouble *)part.data);
	return n * (int)m->elemSize1();
}

JNIEXPORT jdoubleArray FN(core_Mat, nGet)(JNIEnv *env, jclass, jlong self, jint row, jint col)
{
	Mat *m = MAT(self);
	Mat part;
	m->row(row).col(col).reshape(1, 1).convertTo(part, CV_64F);
	jdoubleArray ret = env->NewDoubleArray(part.cols);
	env->SetDoubleArrayRegion(ret, 0, part.cols, (jdouble *)part.data);
	return ret;
}

/* ---------------- Core ---------------- */

JNIEXPORT void FN(core_Core, transpose_10)(JNIEnv *env, jclass, jlong src, jlong dst)
{
	TRY transpose(*MAT(src), *MAT(dst)); CATCH()
}

JNIEXPORT void FN(core_Core, flip_10)(JNIEnv *env, jclass, jlong src, jlong dst, jint code)
{
	TRY flip(*MAT(src), *MAT(dst), code); CATCH()
}

/* ---------------- Imgproc ---------------- */

JNIEXPORT void FN(imgproc_Imgproc, resize_10)(JNIEnv *env, jclass, jlong src, jlong dst, jdouble w, jdouble h,
		jdouble fx, jdouble fy, jint interpolation)
{
	TRY resize(*MAT(src), *MAT(dst), Size((int)w, (int)h), fx, fy, interpolation); CATCH()
}

JNIEXPORT void FN(imgproc_Imgproc, resize_11)(JNIEnv *env, jclass, jlong src, jlong dst, jdouble w, jdouble h)
{
	TRY resize(*MAT(src), *MAT(dst), Size((int)w, (int)h)); CATCH()
}

JNIEXPORT void FN(imgproc_Imgproc, cvtColor_10)(JNIEnv *env, jclass, jlong src, jlong dst, jint code, jint dstCn)
{
	TRY cvtColor(*MAT(src), *MAT(dst), code, dstCn); CATCH()
}

JNIEXPORT void FN(imgproc_Imgproc, cvtColor_11)(JNIEnv *env, jclass, jlong src, jlong dst, jint code)
{
	TRY cvtColor(*MAT(src), *MAT(dst), code); CATCH()
}

/* ---------------- CascadeClassifier ---------------- */

#define CC(p) ((CascadeClassifier *)(intptr_t)(p))

JNIEXPORT jlong FN(objdetect_CascadeClassifier, CascadeClassifier_10)(JNIEnv *, jclass)
{
	return (jlong) new CascadeClassifier();
}

JNIEXPORT jlong FN(objdetect_CascadeClassifier, CascadeClassifier_11)(JNIEnv *env, jclass, jstring name)
{
	const char *s = env->GetStringUTFChars(name, 0);
	CascadeClassifier *cc = new CascadeClassifier();
	cc->load(s);
	env->ReleaseStringUTFChars(name, s);
	return (jlong) cc;
}

JNIEXPORT jboolean FN(objdetect_CascadeClassifier, load_10)(JNIEnv *env, jclass, jlong self, jstring name)
{
	const char *s = env->GetStringUTFChars(name, 0);
	bool ok = false;
	try {
		ok = CC(self)->load(s);
	} catch (const std::exception &) {
	}
	env->ReleaseStringUTFChars(name, s);
	return ok;
}

JNIEXPORT jboolean FN(objdetect_CascadeClassifier, empty_10)(JNIEnv *, jclass, jlong self) { return CC(self)->empty(); }
JNIEXPORT void FN(objdetect_CascadeClassifier, delete)(JNIEnv *, jclass, jlong self) { delete CC(self); }

/* the rectangles as the Mat of a MatOfRect: one CV_32SC4 element each */
static void toMatOfRect(const std::vector<Rect> &v, jlong objects)
{
	Mat(v, true).reshape(4, (int)v.size()).copyTo(*MAT(objects));
	if (v.empty())
		MAT(objects)->create(0, 1, CV_32SC4);
}

JNIEXPORT void FN(objdetect_CascadeClassifier, detectMultiScale_10)(JNIEnv *env, jclass, jlong self, jlong image, jlong objects,
		jdouble scale, jint neighbours, jint flags, jdouble minW, jdouble minH, jdouble maxW, jdouble maxH)
{
	TRY
	std::vector<Rect> v;
	CC(self)->detectMultiScale(*MAT(image), v, scale, neighbours, flags, Size((int)minW, (int)minH), Size((int)maxW, (int)maxH));
	toMatOfRect(v, objects);
	CATCH()
}

JNIEXPORT void FN(objdetect_CascadeClassifier, detectMultiScale_11)(JNIEnv *env, jclass, jlong self, jlong image, jlong objects)
{
	TRY
	std::vector<Rect> v;
	CC(self)->detectMultiScale(*MAT(image), v);
	toMatOfRect(v, objects);
	CATCH()
}

}
