/*
 * Stand-in for the game engine's native libraries (libjgxcore, libjgxkzbind, libMySDKPlatform).
 * It is not the engine: every JNI function only appends one line, "name(arg, ...)", to the
 * file that the environment variable ENGINE_RECORD names, so that a test can read the calls back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void rec(const char *fmt, ...)
{
	const char *path = getenv("ENGINE_RECORD");
	if (!path) return;
	FILE *f = fopen(path, "a");
	if (!f) return;
	va_list ap;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

/* Records a call whose arguments are all strings (null shows as "null"). */
static void recs(JNIEnv *env, const char *name, int n, ...)
{
	char line[8192];
	int len = snprintf(line, sizeof line, "%s(", name);
	va_list ap;
	va_start(ap, n);
	for (int i = 0; i < n && len < (int)sizeof line; i++) {
		jstring s = va_arg(ap, jstring);
		const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
		len += snprintf(line + len, sizeof line - len, "%s%s", i ? ", " : "", c ? c : "null");
		if (c) (*env)->ReleaseStringUTFChars(env, s, c);
	}
	va_end(ap);
	rec("%s)", line);
}

#define APP(m) JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_JNIApp_##m
APP(nativeInit)(JNIEnv *e, jobject o, jint w, jint h, jint orientation) { rec("nativeInit(%d, %d, %d)", w, h, orientation); }
APP(nativeFree)(JNIEnv *e, jobject o) { rec("nativeFree()"); }
APP(nativeUpdate)(JNIEnv *e, jobject o) { rec("nativeUpdate()"); }
APP(nativeDraw)(JNIEnv *e, jobject o) { rec("nativeDraw()"); }
APP(nativeKeyEvent)(JNIEnv *e, jobject o, jint action, jint key) { rec("nativeKeyEvent(%d, %d)", action, key); }
APP(nativeAccEvent)(JNIEnv *e, jobject o, jdouble x, jdouble y, jdouble z) { rec("nativeAccEvent(%g, %g, %g)", x, y, z); }
APP(nativePenEvent)(JNIEnv *e, jobject o, jint action, jint x, jint y, jint pressure, jint pen) { rec("nativePenEvent(%d, %d, %d, %d, %d)", action, x, y, pressure, pen); }
APP(nativeAddProperty)(JNIEnv *e, jobject o, jstring name, jstring value) { recs(e, "nativeAddProperty", 2, name, value); }
APP(nativeOnPause)(JNIEnv *e, jobject o) { rec("nativeOnPause()"); }
APP(nativeOnResume)(JNIEnv *e, jobject o) { rec("nativeOnResume()"); }
APP(nativeOnFileOpened)(JNIEnv *e, jobject o, jstring name, jint size)
{
	const char *c = name ? (*e)->GetStringUTFChars(e, name, NULL) : NULL;
	rec("nativeOnFileOpened(%s, %d)", c ? c : "null", size);
	if (c) (*e)->ReleaseStringUTFChars(e, name, c);
}
APP(nativeOnMovieTouched)(JNIEnv *e, jobject o) { rec("nativeOnMovieTouched()"); }
APP(nativeOnMoviePlayDone)(JNIEnv *e, jobject o) { rec("nativeOnMoviePlayDone()"); }
APP(nativeOnLineInput)(JNIEnv *e, jobject o, jint id, jstring text)
{
	const char *c = text ? (*e)->GetStringUTFChars(e, text, NULL) : NULL;
	rec("nativeOnLineInput(%d, %s)", id, c ? c : "null");
	if (c) (*e)->ReleaseStringUTFChars(e, text, c);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_JNIMusicPlayer_nativeMusicPlayDone(JNIEnv *e, jobject o, jstring url) { recs(e, "nativeMusicPlayDone", 1, url); }

#define HUB(m) JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_JNIHttpHub_##m(JNIEnv *e, jobject o, jint p) { rec(#m "(%d)", p); }
HUB(nativeHttpStubOpen)
HUB(nativeHttpStubDone)
HUB(nativeHttpStubError)
HUB(nativeHttpStubCancel)

JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_JNIFileLoader_nativeOnFileDone(JNIEnv *e, jobject o, jint obj, jbyteArray data, jstring type)
{
	const char *c = type ? (*e)->GetStringUTFChars(e, type, NULL) : NULL;
	rec("nativeOnFileDone(%d, %d bytes, %s)", obj, data ? (*e)->GetArrayLength(e, data) : -1, c ? c : "null");
	if (c) (*e)->ReleaseStringUTFChars(e, type, c);
}
JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_JNIFileLoader_nativeOnFileError(JNIEnv *e, jobject o, jint obj) { rec("nativeOnFileError(%d)", obj); }

JNIEXPORT void JNICALL Java_com_zennobex_android_jgxcore_KZPurchase_nativeOnPurchaseDone(JNIEnv *e, jobject o, jint result, jint status,
	jstring orderid, jstring gameid, jstring areaid, jstring serverid, jstring userid, jstring roleid, jstring payprice,
	jstring paymemo, jstring cbURL, jstring channelID, jstring userData)
{
	rec("KZPurchase.nativeOnPurchaseDone(%d, %d, ...)", result, status);
	recs(e, "KZPurchase.nativeOnPurchaseDone.fields", 11, orderid, gameid, areaid, serverid, userid, roleid, payprice, paymemo, cbURL, channelID, userData);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_kzbind_PlatformBase_nativeOnBindDone(JNIEnv *e, jobject o, jint status) { rec("nativeOnBindDone(%d)", status); }
JNIEXPORT void JNICALL Java_com_zennobex_android_kzbind_PlatformBase_setJavaObject(JNIEnv *e, jobject o) { rec("PlatformBase.setJavaObject()"); }

#define PLAT(m) JNIEXPORT void JNICALL Java_com_zennobex_android_IG2Platform_JSMainPlatform_##m
PLAT(nativeOnGameExit)(JNIEnv *e, jobject o, jint s) { rec("nativeOnGameExit(%d)", s); }
PLAT(nativeOnLoginFinish)(JNIEnv *e, jobject o, jint s) { rec("nativeOnLoginFinish(%d)", s); }
PLAT(nativeOnPayFinish)(JNIEnv *e, jobject o, jint s) { rec("nativeOnPayFinish(%d)", s); }
PLAT(nativeOnPurchaseDone)(JNIEnv *e, jobject o, jint s, jstring orderid, jstring productId, jstring userdata)
{
	rec("JSMainPlatform.nativeOnPurchaseDone(%d)", s);
	recs(e, "JSMainPlatform.nativeOnPurchaseDone.fields", 3, orderid, productId, userdata);
}
PLAT(setJavaObject)(JNIEnv *e, jobject o) { rec("JSMainPlatform.setJavaObject()"); }
