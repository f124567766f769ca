/*
 * tagreader: the JNI tag reader behind MediaMeta.getAudioTagFormats() and
 * MediaMeta.readAudioTags(). getAudioTagFormats() lists the audio file
 * extensions TagLib opens; readAudioTags() reads one file's title, album,
 * artist and duration through TagLib's C binding and returns them as
 * a com.evmenex.droidsender.delegate.AudioMetadata (no cover).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <taglib/tag_c.h>

/* Extensions (lower case, no dot) that TagLib 1.13's taglib_file_new opens as audio. */
static const char *const audio_exts[] = {
	"mp3", "ogg", "oga", "opus", "flac", "mpc", "wv", "spx", "tta",
	"m4a", "m4r", "m4b", "m4p", "mp4", "3g2", "wma", "asf",
	"aif", "aiff", "aifc", "afc", "wav", "ape",
	"mod", "module", "nst", "wow", "s3m", "it", "xm",
	NULL
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm;
	(void)reserved;
	taglib_set_strings_unicode(1);
	taglib_set_string_management_enabled(0);
	return JNI_VERSION_1_6;
}

/* Decodes standard UTF-8 into a Java String (UTF-16); bad bytes become U+FFFD.
 * Returns NULL for NULL or empty input. */
static jstring utf8_to_jstring(JNIEnv *env, const char *s)
{
	const unsigned char *p = (const unsigned char *)s;
	size_t len, n = 0;
	jchar *buf;
	jstring res;

	if (s == NULL || *s == '\0')
		return NULL;
	len = strlen(s);
	buf = malloc(len * sizeof(jchar)); /* never more UTF-16 units than bytes */
	if (buf == NULL)
		return NULL;
	while (*p) {
		unsigned long c;
		int more, i;
		if (p[0] < 0x80) {
			c = p[0]; more = 0;
		} else if ((p[0] & 0xE0) == 0xC0) {
			c = p[0] & 0x1F; more = 1;
		} else if ((p[0] & 0xF0) == 0xE0) {
			c = p[0] & 0x0F; more = 2;
		} else if ((p[0] & 0xF8) == 0xF0) {
			c = p[0] & 0x07; more = 3;
		} else {
			buf[n++] = 0xFFFD; p++;
			continue;
		}
		for (i = 1; i <= more; i++) {
			if ((p[i] & 0xC0) != 0x80)
				break;
			c = (c << 6) | (p[i] & 0x3F);
		}
		if (i <= more || (more == 1 && c < 0x80) || (more == 2 && c < 0x800)
		    || (more == 3 && c < 0x10000) || c > 0x10FFFF
		    || (c >= 0xD800 && c <= 0xDFFF)) {
			buf[n++] = 0xFFFD;
			p += i; /* skip the lead byte and the valid continuation bytes */
			continue;
		}
		p += more + 1;
		if (c >= 0x10000) {
			c -= 0x10000;
			buf[n++] = (jchar)(0xD800 + (c >> 10));
			buf[n++] = (jchar)(0xDC00 + (c & 0x3FF));
		} else {
			buf[n++] = (jchar)c;
		}
	}
	res = (*env)->NewString(env, buf, (jsize)n);
	free(buf);
	return res;
}

/* Encodes a Java String as standard UTF-8 (malloc'ed, caller frees). */
static char *jstring_to_utf8(JNIEnv *env, jstring js)
{
	jsize len = (*env)->GetStringLength(env, js);
	const jchar *u = (*env)->GetStringChars(env, js, NULL);
	char *out, *q;
	jsize i;

	if (u == NULL)
		return NULL;
	out = malloc((size_t)len * 3 + 1);
	if (out == NULL) {
		(*env)->ReleaseStringChars(env, js, u);
		return NULL;
	}
	q = out;
	for (i = 0; i < len; i++) {
		unsigned long c = u[i];
		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < len
		    && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
			c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
			i++;
		}
		if (c < 0x80) {
			*q++ = (char)c;
		} else if (c < 0x800) {
			*q++ = (char)(0xC0 | (c >> 6));
			*q++ = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			*q++ = (char)(0xE0 | (c >> 12));
			*q++ = (char)(0x80 | ((c >> 6) & 0x3F));
			*q++ = (char)(0x80 | (c & 0x3F));
		} else {
			*q++ = (char)(0xF0 | (c >> 18));
			*q++ = (char)(0x80 | ((c >> 12) & 0x3F));
			*q++ = (char)(0x80 | ((c >> 6) & 0x3F));
			*q++ = (char)(0x80 | (c & 0x3F));
		}
	}
	*q = '\0';
	(*env)->ReleaseStringChars(env, js, u);
	return out;
}

/* Takes a TagLib string, converts it and frees it. */
static jstring take_tag_string(JNIEnv *env, char *s)
{
	jstring js = utf8_to_jstring(env, s);
	if (s != NULL)
		taglib_free(s);
	return js;
}

JNIEXPORT jobject JNICALL
Java_com_evmenex_droidsender_delegate_MediaMeta_getAudioTagFormats(JNIEnv *env, jclass clazz)
{
	jclass cls;
	jmethodID ctor, add;
	jobject list;
	int i;

	(void)clazz;
	cls = (*env)->FindClass(env, "java/util/ArrayList");
	if (cls == NULL)
		return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
	if (ctor == NULL || add == NULL)
		return NULL;
	list = (*env)->NewObject(env, cls, ctor);
	if (list == NULL)
		return NULL;
	for (i = 0; audio_exts[i] != NULL; i++) {
		jstring s = (*env)->NewStringUTF(env, audio_exts[i]);
		if (s == NULL)
			return NULL;
		(*env)->CallBooleanMethod(env, list, add, s);
		(*env)->DeleteLocalRef(env, s);
		if ((*env)->ExceptionCheck(env))
			return NULL;
	}
	return list;
}

JNIEXPORT jobject JNICALL
Java_com_evmenex_droidsender_delegate_MediaMeta_readAudioTags(JNIEnv *env, jobject thiz,
						    jstring pathname, jint debugTagLib)
{
	char *path;
	TagLib_File *file;
	TagLib_Tag *tag;
	const TagLib_AudioProperties *props;
	jstring title = NULL, album = NULL, artist = NULL;
	jint duration = 0;
	jclass cls;
	jmethodID ctor;
	jobject result = NULL;

	(void)thiz;
	if (pathname == NULL)
		return NULL;
	path = jstring_to_utf8(env, pathname);
	if (path == NULL)
		return NULL;

	file = taglib_file_new(path);
	if (file == NULL || !taglib_file_is_valid(file)) {
		if (debugTagLib)
			fprintf(stderr, "tagreader: cannot read %s\n", path);
		if (file != NULL)
			taglib_file_free(file);
		free(path);
		return NULL;
	}

	tag = taglib_file_tag(file);
	if (tag != NULL) {
		title = take_tag_string(env, taglib_tag_title(tag));
		album = take_tag_string(env, taglib_tag_album(tag));
		artist = take_tag_string(env, taglib_tag_artist(tag));
	}
	props = taglib_file_audioproperties(file);
	if (props != NULL)
		duration = (jint)taglib_audioproperties_length(props) * 1000;
	taglib_file_free(file);

	if (debugTagLib)
		fprintf(stderr, "tagreader: %s: duration %d ms, tag %s\n",
			path, (int)duration, tag != NULL ? "found" : "missing");
	free(path);

	if ((*env)->ExceptionCheck(env))
		return NULL;
	cls = (*env)->FindClass(env, "com/evmenex/droidsender/delegate/AudioMetadata");
	if (cls == NULL)
		return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>",
		"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/graphics/Bitmap;)V");
	if (ctor == NULL)
		return NULL;
	result = (*env)->NewObject(env, cls, ctor, duration, title, album, artist, (jobject)NULL);
	return result;
}
