/*
 * Stand-in for the native navigation engine (libigo_jni). The real engine cannot be had here; this
 * small library exports every native method of com.cyvotor.igo.javaclient.NNG so that the Java
 * client can start and run. It navigates nothing: it logs every call it receives through
 * NNG.javalogger_puts("engine 4 <method> <args>"), reports the engine status sequences, paints one
 * plain frame, completes batches and keeps model values in a small table.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <unistd.h>

#define FN(name) Java_com_cyvotor_igo_javaclient_NNG_##name

static jclass nng;
static jmethodID m_puts, m_status, m_intro, m_initBuffer, m_paint, m_setResult, m_setValue;
static const int frame_colour = (int)0xFF2E7D32;

/* the NNG class and its callbacks are cached once, so engine threads can call back too */
static int cache(JNIEnv *env)
{
	if (nng)
		return 1;
	jclass c = (*env)->FindClass(env, "com/cyvotor/igo/javaclient/NNG");
	jclass sc = (*env)->FindClass(env, "com/cyvotor/igo/javaclient/androidgo/SysConfig");
	jclass mc = (*env)->FindClass(env, "com/cyvotor/igo/javaclient/androidgo/IgoModel");
	if (!c || !sc || !mc)
		return 0;
	m_puts = (*env)->GetStaticMethodID(env, c, "javalogger_puts", "(Ljava/lang/String;)V");
	m_status = (*env)->GetStaticMethodID(env, c, "EngineStatus", "(I)V");
	m_intro = (*env)->GetStaticMethodID(env, c, "onIntroStatusChanged", "(Z)V");
	m_initBuffer = (*env)->GetStaticMethodID(env, c, "initBuffer888", "(Z)[I");
	m_paint = (*env)->GetStaticMethodID(env, c, "callOnPaintCallback", "(IIIIII)V");
	m_setResult = (*env)->GetStaticMethodID(env, sc, "setResult",
			"(Lcom/cyvotor/igo/javaclient/androidgo/Result;[B)V");
	m_setValue = (*env)->GetMethodID(env, mc, "setValue", "([B)V");
	if (!m_puts || !m_status || !m_intro || !m_initBuffer || !m_paint || !m_setResult || !m_setValue)
		return 0;
	nng = (*env)->NewGlobalRef(env, c);
	return 1;
}

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[4096];
	va_list ap;
	int n = snprintf(line, sizeof line, "engine 4 ");
	va_start(ap, fmt);
	vsnprintf(line + n, sizeof line - n, fmt, ap);
	va_end(ap);
	if (!cache(env) || (*env)->ExceptionCheck(env))
		return;
	jstring s = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticVoidMethod(env, nng, m_puts, s);
	(*env)->DeleteLocalRef(env, s);
}

/* a Java string as C text: the result is freed with text_free */
static char *text(JNIEnv *env, jstring s)
{
	if (!s)
		return strdup("null");
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}
#define text_free free

/* the first 64 bytes of a byte array in hex */
static void hex(JNIEnv *env, jbyteArray a, jint size, char *out)
{
	if (!a) {
		strcpy(out, "null");
		return;
	}
	jint len = (*env)->GetArrayLength(env, a);
	if (size < 0 || size > len)
		size = len;
	jint n = size < 64 ? size : 64;
	jbyte b[64];
	(*env)->GetByteArrayRegion(env, a, 0, n, b);
	out[0] = 0;
	for (jint i = 0; i < n; i++)
		sprintf(out + 2 * i, "%02x", (unsigned char)b[i]);
}

static void ints(JNIEnv *env, jintArray a, char *out, size_t cap)
{
	if (!a) {
		strcpy(out, "null");
		return;
	}
	jint len = (*env)->GetArrayLength(env, a);
	jint *v = (*env)->GetIntArrayElements(env, a, NULL);
	size_t k = 0;
	out[0] = 0;
	for (jint i = 0; i < len && k + 16 < cap; i++)
		k += snprintf(out + k, cap - k, i ? ",%d" : "%d", v[i]);
	(*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

static int status(JNIEnv *env, const int *values, int count)
{
	for (int i = 0; i < count; i++) {
		say(env, "status %d", values[i]);
		(*env)->CallStaticVoidMethod(env, nng, m_status, values[i]);
		if ((*env)->ExceptionCheck(env))
			return 0;
	}
	return 1;
}

/* one plain frame of screen_x x screen_y (NNG.intParams[4], [5]) */
static void frame(JNIEnv *env)
{
	jfieldID f = (*env)->GetStaticFieldID(env, nng, "intParams", "[I");
	jintArray params = (*env)->GetStaticObjectField(env, nng, f);
	jint wh[2] = {0, 0};
	(*env)->GetIntArrayRegion(env, params, 4, 2, wh);
	jintArray buf = (*env)->CallStaticObjectMethod(env, nng, m_initBuffer, JNI_TRUE);
	if ((*env)->ExceptionCheck(env))
		return;
	if (buf) {
		jint len = (*env)->GetArrayLength(env, buf);
		jint n = wh[0] * wh[1];
		if (n <= 0 || n > len)
			n = len;
		jint *px = (*env)->GetIntArrayElements(env, buf, NULL);
		for (jint i = 0; i < n; i++)
			px[i] = frame_colour;
		(*env)->ReleaseIntArrayElements(env, buf, px, 0);
	}
	say(env, "frame %dx%d", wh[0], wh[1]);
	(*env)->CallStaticVoidMethod(env, nng, m_paint, wh[0], wh[1], 0, 0, 0, 0);
}

static void complete(JNIEnv *env, jobject batch)
{
	if (!batch || (*env)->ExceptionCheck(env))
		return;
	jclass c = (*env)->GetObjectClass(env, batch);
	jmethodID m = (*env)->GetMethodID(env, c, "taskCompleted", "(Z)V");
	if (m)
		(*env)->CallVoidMethod(env, batch, m, JNI_TRUE);
}

/* model values: property name -> the bytes last set */
struct model { char *name; jbyte *bytes; jint size; struct model *next; };
static struct model *models;
static pthread_mutex_t models_lock = PTHREAD_MUTEX_INITIALIZER;

static struct model *model_find(const char *name)
{
	for (struct model *m = models; m; m = m->next)
		if (!strcmp(m->name, name))
			return m;
	return NULL;
}

JNIEXPORT void JNICALL FN(forceCaching)(JNIEnv *env, jclass c)
{
	cache(env);
	say(env, "forceCaching");
}

JNIEXPORT jboolean JNICALL FN(chdir)(JNIEnv *env, jclass c, jstring dir)
{
	char *d = text(env, dir);
	int ok = dir && chdir(d) == 0;
	say(env, "chdir %s %s", d, ok ? "ok" : "failed");
	text_free(d);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(StartEngine)(JNIEnv *env, jclass c)
{
	static const int seq[] = {200, 300, 400, 450, 500};
	say(env, "StartEngine");
	if (!status(env, seq, 5))
		return JNI_FALSE;
	(*env)->CallStaticVoidMethod(env, nng, m_intro, JNI_TRUE);
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	frame(env);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(StopEngine)(JNIEnv *env, jclass c)
{
	static const int seq[] = {600, 700, 800};
	say(env, "StopEngine");
	status(env, seq, 3);
}

JNIEXPORT void JNICALL FN(Suspend)(JNIEnv *env, jclass c)
{
	static const int seq[] = {2300, 2400};
	say(env, "Suspend");
	status(env, seq, 2);
}

JNIEXPORT void JNICALL FN(Resume)(JNIEnv *env, jclass c)
{
	static const int seq[] = {2100, 2200};
	say(env, "Resume");
	if (status(env, seq, 2))
		frame(env);
}

JNIEXPORT jboolean JNICALL FN(callIgo)(JNIEnv *env, jclass c, jstring query, jobject action,
		jbyteArray data, jint size, jobject batch, jboolean urgent, jboolean directionslog_only)
{
	char *q = text(env, query), h[129];
	hex(env, data, size, h);
	say(env, "callIgo %s %s size=%d urgent=%d", q, h, size, urgent);
	text_free(q);
	if (action && !(*env)->ExceptionCheck(env)) {
		jclass ac = (*env)->GetObjectClass(env, action);
		jmethodID m = (*env)->GetMethodID(env, ac, "actionSucceeded", "(Ljava/lang/String;Z)V");
		if (m)
			(*env)->CallVoidMethod(env, action, m, query, JNI_TRUE);
	}
	complete(env, batch);
	return JNI_TRUE;
}

/* the engine holds no setting: it answers the default it was given */
JNIEXPORT void JNICALL FN(getSettingFromSysConfig)(JNIEnv *env, jclass c, jstring section,
		jstring key, jbyteArray def, jint size, jobject result, jobject batch)
{
	char *s = text(env, section), *k = text(env, key), h[129];
	hex(env, def, size, h);
	say(env, "getSettingFromSysConfig %s %s default=%s", s, k, h);
	text_free(s);
	text_free(k);
	if (def && result && !(*env)->ExceptionCheck(env)) {
		jint len = (*env)->GetArrayLength(env, def);
		if (size < 0 || size > len)
			size = len;
		jbyteArray copy = (*env)->NewByteArray(env, size);
		jbyte *b = (*env)->GetByteArrayElements(env, def, NULL);
		(*env)->SetByteArrayRegion(env, copy, 0, size, b);
		(*env)->ReleaseByteArrayElements(env, def, b, JNI_ABORT);
		(*env)->CallStaticVoidMethod(env, nng, m_setResult, result, copy);
	}
	complete(env, batch);
}

JNIEXPORT void JNICALL FN(setModelValue)(JNIEnv *env, jclass c, jobject model, jstring property,
		jbyteArray bytes, jint size, jobject batch)
{
	char *p = text(env, property), h[129];
	hex(env, bytes, size, h);
	say(env, "setModelValue %s %s", p, h);
	if (bytes) {
		jint len = (*env)->GetArrayLength(env, bytes);
		if (size < 0 || size > len)
			size = len;
		jbyte *copy = malloc(size ? size : 1);
		(*env)->GetByteArrayRegion(env, bytes, 0, size, copy);
		pthread_mutex_lock(&models_lock);
		struct model *m = model_find(p);
		if (!m) {
			m = calloc(1, sizeof *m);
			m->name = strdup(p);
			m->next = models;
			models = m;
		}
		free(m->bytes);
		m->bytes = copy;
		m->size = size;
		pthread_mutex_unlock(&models_lock);
	}
	text_free(p);
	complete(env, batch);
}

JNIEXPORT void JNICALL FN(queryModelValue)(JNIEnv *env, jclass c, jobject model, jstring property,
		jbyte type, jobject batch)
{
	char *p = text(env, property);
	jbyteArray value = NULL;
	pthread_mutex_lock(&models_lock);
	struct model *m = model_find(p);
	if (m) {
		value = (*env)->NewByteArray(env, m->size);
		(*env)->SetByteArrayRegion(env, value, 0, m->size, m->bytes);
	}
	pthread_mutex_unlock(&models_lock);
	say(env, "queryModelValue %s type=%d %s", p, type, m ? "found" : "unknown");
	text_free(p);
	if (value && model && !(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, model, m_setValue, value);
	complete(env, batch);
}

JNIEXPORT jstring JNICALL FN(getModelValue)(JNIEnv *env, jclass c, jstring property, jint capacity)
{
	char *p = text(env, property), h[129] = "";
	pthread_mutex_lock(&models_lock);
	struct model *m = model_find(p);
	if (m) {
		jint n = m->size < 64 ? m->size : 64;
		for (jint i = 0; i < n; i++)
			sprintf(h + 2 * i, "%02x", (unsigned char)m->bytes[i]);
	}
	pthread_mutex_unlock(&models_lock);
	say(env, "getModelValue %s %d", p, capacity);
	text_free(p);
	return m ? (*env)->NewStringUTF(env, h) : NULL;
}

JNIEXPORT jboolean JNICALL FN(GetBlockDeviceMajMin)(JNIEnv *env, jclass c, jstring name, jintArray mm)
{
	char *n = text(env, name), path[512];
	struct stat st;
	snprintf(path, sizeof path, "/dev/block/%s", n);
	int ok = name && stat(path, &st) == 0 && S_ISBLK(st.st_mode);
	say(env, "GetBlockDeviceMajMin %s %s", n, ok ? "block" : "none");
	text_free(n);
	if (ok && mm) {
		jint v[2] = {(jint)major(st.st_rdev), (jint)minor(st.st_rdev)};
		(*env)->SetIntArrayRegion(env, mm, 0, 2, v);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(RecreateSoftlink)(JNIEnv *env, jclass c, jstring file, jstring dest)
{
	char *f = text(env, file), *d = text(env, dest);
	unlink(d);
	int ok = file && dest && symlink(f, d) == 0;
	say(env, "RecreateSoftlink %s %s %s", f, d, ok ? "ok" : "failed");
	text_free(f);
	text_free(d);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(isOnTheRoad)(JNIEnv *env, jclass c)
{
	say(env, "isOnTheRoad false");
	return JNI_FALSE;
}

/* every other method only logs */

JNIEXPORT void JNICALL FN(SetJavaFreeMemory)(JNIEnv *env, jclass c, jint fmem)
{ say(env, "SetJavaFreeMemory %d", fmem); }

JNIEXPORT void JNICALL FN(SendTouch)(JNIEnv *env, jclass c, jint type, jint x, jint y, jint mask, jlong when)
{ say(env, "SendTouch %d %d %d %d %lld", type, x, y, mask, (long long)when); }

JNIEXPORT void JNICALL FN(GpsConnect)(JNIEnv *env, jclass c, jboolean on)
{ say(env, "GpsConnect %d", on); }

JNIEXPORT void JNICALL FN(OrientationChanged)(JNIEnv *env, jclass c, jint angle)
{ say(env, "OrientationChanged %d", angle); }

JNIEXPORT void JNICALL FN(TTS_1Finished)(JNIEnv *env, jclass c, jint obj)
{ say(env, "TTS_Finished %d", obj); }

JNIEXPORT void JNICALL FN(SendTimeChangedEvent)(JNIEnv *env, jclass c)
{ say(env, "SendTimeChangedEvent"); }

JNIEXPORT void JNICALL FN(SetDeviceId)(JNIEnv *env, jclass c, jstring id)
{
	char *i = text(env, id);
	say(env, "SetDeviceId %s", i);
	text_free(i);
}

JNIEXPORT void JNICALL FN(Sound_1Finished)(JNIEnv *env, jclass c, jint session, jintArray dsc)
{
	char v[1024];
	ints(env, dsc, v, sizeof v);
	say(env, "Sound_Finished %d %s", session, v);
}

JNIEXPORT void JNICALL FN(GpsEnabled)(JNIEnv *env, jclass c)
{ say(env, "GpsEnabled"); }

JNIEXPORT void JNICALL FN(GpsDenied)(JNIEnv *env, jclass c)
{ say(env, "GpsDenied"); }

JNIEXPORT void JNICALL FN(callFunctor)(JNIEnv *env, jclass c, jint id)
{ say(env, "callFunctor %d", id); }

JNIEXPORT void JNICALL FN(putHttpBuffer)(JNIEnv *env, jclass c, jint type, jbyteArray buf, jint retcode)
{
	char h[129];
	hex(env, buf, -1, h);
	say(env, "putHttpBuffer %d %s %d", type, h, retcode);
}

JNIEXPORT void JNICALL FN(GpsDataUpdate)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jint alt,
		jint heading, jint speed, jint y, jint mo, jint d, jint time, jdouble precision,
		jint visible, jint used, jint flags)
{
	say(env, "GpsDataUpdate %.6f %.6f %d %d %d %04d-%02d-%02d %d %.1f %d %d %d", lat, lon, alt,
			heading, speed, y, mo, d, time, precision, visible, used, flags);
}

JNIEXPORT void JNICALL FN(GpsNmeaUpdate)(JNIEnv *env, jclass c, jstring nmea)
{
	char *n = text(env, nmea);
	say(env, "GpsNmeaUpdate %s", n);
	text_free(n);
}

JNIEXPORT void JNICALL FN(GpsSatellitesUpdate)(JNIEnv *env, jclass c, jlong timestamp, jintArray sat)
{
	char v[2048];
	ints(env, sat, v, sizeof v);
	say(env, "GpsSatellitesUpdate %lld %s", (long long)timestamp, v);
}

JNIEXPORT void JNICALL FN(GpsLost)(JNIEnv *env, jclass c)
{ say(env, "GpsLost"); }

JNIEXPORT jboolean JNICALL FN(sendBytesSLAPIMessage2iGO)(JNIEnv *env, jclass c, jint what, jint arg1,
		jbyteArray bytes, jint size)
{
	char h[129];
	hex(env, bytes, size, h);
	say(env, "sendBytesSLAPIMessage2iGO %d %d %s %d", what, arg1, h, size);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(sendSimpleSLAPIMessage2iGO)(JNIEnv *env, jclass c, jint what, jint arg1,
		jint arg2, jint arg3)
{
	say(env, "sendSimpleSLAPIMessage2iGO %d %d %d %d", what, arg1, arg2, arg3);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(sendComplexSLAPIMessage2iGO)(JNIEnv *env, jclass c, jint what, jint arg1,
		jint arg2, jint arg3, jint arg4, jfloat arg5, jfloat arg6, jstring arg7, jstring arg8)
{
	char *s7 = text(env, arg7), *s8 = text(env, arg8);
	say(env, "sendComplexSLAPIMessage2iGO %d %d %d %d %d %g %g %s %s", what, arg1, arg2, arg3, arg4,
			arg5, arg6, s7, s8);
	text_free(s7);
	text_free(s8);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(garbageCollect)(JNIEnv *env, jclass c, jint iterations, jboolean collect)
{ say(env, "garbageCollect %d %d", iterations, collect); }

JNIEXPORT void JNICALL FN(setNativeWaitInfinitely)(JNIEnv *env, jclass c, jboolean f)
{ say(env, "setNativeWaitInfinitely %d", f); }

JNIEXPORT void JNICALL FN(KeyUp)(JNIEnv *env, jclass c, jint key)
{ say(env, "KeyUp %d", key); }

JNIEXPORT void JNICALL FN(KeyDown)(JNIEnv *env, jclass c, jint key)
{ say(env, "KeyDown %d", key); }
