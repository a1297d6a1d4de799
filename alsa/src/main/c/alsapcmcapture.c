/*
 * The native library alsapcmcapture: a thin JNI map of <alsa/asoundlib.h> for
 * com.obmevan.media.capture.alsa.AlsaPCMCapture.
 *
 * ALSA's pointers are kept in a table and Java holds their indexes, small non-negative ints; an index that
 * is not a live pointer of the kind wanted gives -EBADF (or null, or nothing). Errors are negative ALSA codes.
 * An access or format of 0 stands for SND_PCM_ACCESS_RW_INTERLEAVED and SND_PCM_FORMAT_S16_LE.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <alsa/asoundlib.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_obmevan_media_capture_alsa_AlsaPCMCapture_##name
#define MAX_HANDLES 1024

enum kind { FREE, PCM, HW_PARAMS, CTL, CARD_INFO, PCM_INFO };

static struct {
	void *ptr;
	enum kind kind;
} handles[MAX_HANDLES];
static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;

/* Stores a pointer; returns its handle, or -ENOMEM when the table is full. */
static jint put(void *ptr, enum kind kind)
{
	jint handle = -ENOMEM;

	pthread_mutex_lock(&handles_lock);
	for (int i = 0; i < MAX_HANDLES && handle < 0; i++)
		if (handles[i].kind == FREE) {
			handles[i].ptr = ptr;
			handles[i].kind = kind;
			handle = i;
		}
	pthread_mutex_unlock(&handles_lock);
	return handle;
}

/* The pointer of a handle of that kind, or NULL; with release, the handle is freed. */
static void *lookup(jlong handle, enum kind kind, int release)
{
	void *ptr = NULL;

	pthread_mutex_lock(&handles_lock);
	if (handle >= 0 && handle < MAX_HANDLES && handles[handle].kind == kind) {
		ptr = handles[handle].ptr;
		if (release)
			handles[handle].kind = FREE;
	}
	pthread_mutex_unlock(&handles_lock);
	return ptr;
}

#define get(handle, kind) lookup(handle, kind, 0)
#define take(handle, kind) lookup(handle, kind, 1)
#define PCM_PARAMS \
	snd_pcm_t *pcm = get(pcmHandle, PCM); \
	snd_pcm_hw_params_t *params = get(paramsHandle, HW_PARAMS); \
	if (!pcm || !params) \
		return -EBADF;
#define PCM_ONLY \
	snd_pcm_t *pcm = get(pcmHandle, PCM); \
	if (!pcm) \
		return -EBADF;
#define PARAMS_ONLY \
	snd_pcm_hw_params_t *params = get(paramsHandle, HW_PARAMS); \
	if (!params) \
		return -EBADF;
/* Returns the value that ALSA settled on, or its error. */
#define VALUE_OR_ERROR(call) \
	do { \
		int err = call; \
		return err < 0 ? err : (jint)val; \
	} while (0)
#define ALLOC(fn, kind) \
	do { \
		void *ptr; \
		int err = fn((void *)&ptr); \
		return err < 0 ? err : put(ptr, kind); \
	} while (0)

FN(jint, open)(JNIEnv *env, jclass cls, jstring name, jint stream, jint mode)
{
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	snd_pcm_t *pcm;
	int err = snd_pcm_open(&pcm, cname, stream, mode);

	(*env)->ReleaseStringUTFChars(env, name, cname);
	return err < 0 ? err : put(pcm, PCM);
}

/* A Java caller can't keep C stack memory: the same as hw_params_malloc. */
FN(jint, hw_1params_1alloca)(JNIEnv *env, jclass cls)
{
	ALLOC(snd_pcm_hw_params_malloc, HW_PARAMS);
}

FN(jint, hw_1params_1malloc)(JNIEnv *env, jclass cls)
{
	ALLOC(snd_pcm_hw_params_malloc, HW_PARAMS);
}

FN(jint, hw_1params_1free)(JNIEnv *env, jclass cls, jlong paramsHandle)
{
	snd_pcm_hw_params_t *params = take(paramsHandle, HW_PARAMS);

	if (!params)
		return -EBADF;
	snd_pcm_hw_params_free(params);
	return 0;
}

FN(jint, hw_1params_1any)(JNIEnv *env, jclass cls, jlong pcmHandle, jlong paramsHandle)
{
	PCM_PARAMS
	return snd_pcm_hw_params_any(pcm, params);
}

FN(jint, hw_1params_1set_1access)(JNIEnv *env, jclass cls, jlong pcmHandle, jlong paramsHandle, jint access)
{
	PCM_PARAMS
	return snd_pcm_hw_params_set_access(pcm, params, access ? access : SND_PCM_ACCESS_RW_INTERLEAVED);
}

FN(jint, hw_1params_1set_1format)(JNIEnv *env, jclass cls, jlong pcmHandle, jlong paramsHandle, jint format)
{
	PCM_PARAMS
	return snd_pcm_hw_params_set_format(pcm, params, format ? format : SND_PCM_FORMAT_S16_LE);
}

FN(jint, hw_1params_1set_1channels)(JNIEnv *env, jclass cls, jlong pcmHandle, jlong paramsHandle, jint channels)
{
	PCM_PARAMS
	return snd_pcm_hw_params_set_channels(pcm, params, channels);
}

/* hw_params_set_<field>_near(pcm, params, value, dir): the value that ALSA settled on, or an error. */
#define SET_NEAR(jname, field, type) \
	FN(jint, hw_1params_1set_1##jname##_1near)(JNIEnv *env, jclass cls, jlong pcmHandle, jlong paramsHandle, jint value, jint dir) \
	{ \
		type val = value; \
		PCM_PARAMS \
		VALUE_OR_ERROR(snd_pcm_hw_params_set_##field##_near(pcm, params, &val, &dir)); \
	}
SET_NEAR(rate, rate, unsigned int)
SET_NEAR(period_1size, period_size, snd_pcm_uframes_t)
SET_NEAR(period_1time, period_time, unsigned int)
SET_NEAR(buffer_1time, buffer_time, unsigned int)

FN(jint, hw_1params_1set_1buffer_1size_1near)(JNIEnv *env, jclass cls, jlong pcmHandle, jlong paramsHandle, jint frames)
{
	snd_pcm_uframes_t val = frames;
	PCM_PARAMS
	VALUE_OR_ERROR(snd_pcm_hw_params_set_buffer_size_near(pcm, params, &val));
}

FN(jint, hw_1params)(JNIEnv *env, jclass cls, jlong pcmHandle, jlong paramsHandle)
{
	PCM_PARAMS
	return snd_pcm_hw_params(pcm, params);
}

/* hw_params_get_<field>(params, dir): the value, or an error. */
#define GET(jname, field, type) \
	FN(jint, hw_1params_1get_1##jname)(JNIEnv *env, jclass cls, jlong paramsHandle, jint dir) \
	{ \
		type val; \
		PARAMS_ONLY \
		VALUE_OR_ERROR(snd_pcm_hw_params_get_##field(params, &val, &dir)); \
	}
GET(period_1size, period_size, snd_pcm_uframes_t)
GET(period_1time, period_time, unsigned int)
GET(period_1size_1max, period_size_max, snd_pcm_uframes_t)
GET(period_1time_1max, period_time_max, unsigned int)
GET(buffer_1time_1max, buffer_time_max, unsigned int)

/* The buffer size of the parameters installed on the PCM. */
FN(jint, hw_1params_1get_1buffer_1size)(JNIEnv *env, jclass cls, jlong pcmHandle)
{
	snd_pcm_hw_params_t *params;
	snd_pcm_uframes_t val;
	int err;
	PCM_ONLY
	snd_pcm_hw_params_alloca(&params);
	if ((err = snd_pcm_hw_params_current(pcm, params)) < 0)
		return err;
	VALUE_OR_ERROR(snd_pcm_hw_params_get_buffer_size(params, &val));
}

FN(jint, hw_1params_1get_1buffer_1size_1max)(JNIEnv *env, jclass cls, jlong paramsHandle)
{
	snd_pcm_uframes_t val;
	PARAMS_ONLY
	VALUE_OR_ERROR(snd_pcm_hw_params_get_buffer_size_max(params, &val));
}

FN(jint, avail)(JNIEnv *env, jclass cls, jlong pcmHandle)
{
	PCM_ONLY
	return snd_pcm_avail(pcm);
}

FN(jint, delay)(JNIEnv *env, jclass cls, jlong pcmHandle)
{
	snd_pcm_sframes_t val;
	PCM_ONLY
	VALUE_OR_ERROR(snd_pcm_delay(pcm, &val));
}

/* Reads into the start of buffer, which must hold the frames asked for. */
FN(jint, readi)(JNIEnv *env, jclass cls, jlong pcmHandle, jbyteArray buffer, jint frames)
{
	jbyte *buf;
	snd_pcm_sframes_t n;
	PCM_ONLY
	if (frames < 0 || (*env)->GetArrayLength(env, buffer) < snd_pcm_frames_to_bytes(pcm, frames))
		return -EINVAL;
	buf = (*env)->GetByteArrayElements(env, buffer, NULL);
	n = snd_pcm_readi(pcm, buf, frames);
	(*env)->ReleaseByteArrayElements(env, buffer, buf, n > 0 ? 0 : JNI_ABORT);
	return n;
}

FN(jint, drain)(JNIEnv *env, jclass cls, jlong pcmHandle)
{
	PCM_ONLY
	return snd_pcm_drain(pcm);
}

FN(jint, close)(JNIEnv *env, jclass cls, jlong pcmHandle)
{
	snd_pcm_t *pcm = take(pcmHandle, PCM);

	return pcm ? snd_pcm_close(pcm) : -EBADF;
}

FN(jint, prepare)(JNIEnv *env, jclass cls, jlong pcmHandle)
{
	PCM_ONLY
	return snd_pcm_prepare(pcm);
}

FN(jint, recover)(JNIEnv *env, jclass cls, jlong pcmHandle, jint err, jint silent)
{
	PCM_ONLY
	return snd_pcm_recover(pcm, err, silent);
}

/* Recovers, then returns the frames available, or an error. */
FN(jint, recover_1avail)(JNIEnv *env, jclass cls, jlong pcmHandle, jint err, jint silent)
{
	PCM_ONLY
	err = snd_pcm_recover(pcm, err, silent);
	return err < 0 ? err : snd_pcm_avail(pcm);
}

FN(jstring, strerror)(JNIEnv *env, jclass cls, jint errnum)
{
	return (*env)->NewStringUTF(env, snd_strerror(errnum));
}

static jstring card_string(JNIEnv *env, int (*fn)(int, char **), jint number)
{
	char *name;
	jstring string;

	if (fn(number, &name) < 0)
		return NULL;
	string = (*env)->NewStringUTF(env, name);
	free(name);
	return string;
}

FN(jstring, card_1get_1name)(JNIEnv *env, jclass cls, jint number)
{
	return card_string(env, snd_card_get_name, number);
}

FN(jstring, card_1get_1longname)(JNIEnv *env, jclass cls, jint number)
{
	return card_string(env, snd_card_get_longname, number);
}

/* The next card's number; -1 after the last, and on error. */
FN(jint, card_1next)(JNIEnv *env, jclass cls, jint number)
{
	return snd_card_next(&number) < 0 ? -1 : number;
}

FN(jint, ctl_1open)(JNIEnv *env, jclass cls, jstring name, jint mode)
{
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	snd_ctl_t *ctl;
	int err = snd_ctl_open(&ctl, cname, mode);

	(*env)->ReleaseStringUTFChars(env, name, cname);
	return err < 0 ? err : put(ctl, CTL);
}

/* The next PCM device's number; -1 after the last, and on error. */
FN(jint, ctl_1pcm_1next_1device)(JNIEnv *env, jclass cls, jlong ctlHandle, jint device)
{
	snd_ctl_t *ctl = get(ctlHandle, CTL);

	return !ctl || snd_ctl_pcm_next_device(ctl, &device) < 0 ? -1 : device;
}

FN(jint, ctl_1close)(JNIEnv *env, jclass cls, jlong ctlHandle)
{
	snd_ctl_t *ctl = take(ctlHandle, CTL);

	return ctl ? snd_ctl_close(ctl) : -EBADF;
}

FN(jint, ctl_1card_1info_1malloc)(JNIEnv *env, jclass cls)
{
	ALLOC(snd_ctl_card_info_malloc, CARD_INFO);
}

FN(jint, ctl_1card_1info)(JNIEnv *env, jclass cls, jlong ctlHandle, jlong infoHandle)
{
	snd_ctl_t *ctl = get(ctlHandle, CTL);
	snd_ctl_card_info_t *info = get(infoHandle, CARD_INFO);

	return ctl && info ? snd_ctl_card_info(ctl, info) : -EBADF;
}

FN(jint, ctl_1card_1info_1get_1card)(JNIEnv *env, jclass cls, jlong infoHandle)
{
	snd_ctl_card_info_t *info = get(infoHandle, CARD_INFO);

	return info ? snd_ctl_card_info_get_card(info) : -EBADF;
}

#define CARD_INFO_STRING(field) \
	FN(jstring, ctl_1card_1info_1get_1##field)(JNIEnv *env, jclass cls, jlong infoHandle) \
	{ \
		snd_ctl_card_info_t *info = get(infoHandle, CARD_INFO); \
		return info ? (*env)->NewStringUTF(env, snd_ctl_card_info_get_##field(info)) : NULL; \
	}
CARD_INFO_STRING(id)
CARD_INFO_STRING(mixername)
CARD_INFO_STRING(name)
CARD_INFO_STRING(longname)
CARD_INFO_STRING(driver)

FN(void, ctl_1card_1info_1free)(JNIEnv *env, jclass cls, jlong infoHandle)
{
	snd_ctl_card_info_t *info = take(infoHandle, CARD_INFO);

	if (info)
		snd_ctl_card_info_free(info);
}

FN(jint, pcm_1info_1malloc)(JNIEnv *env, jclass cls)
{
	ALLOC(snd_pcm_info_malloc, PCM_INFO);
}

#define PCM_INFO_SET(field) \
	FN(void, pcm_1info_1set_1##field)(JNIEnv *env, jclass cls, jlong infoHandle, jint value) \
	{ \
		snd_pcm_info_t *info = get(infoHandle, PCM_INFO); \
		if (info) \
			snd_pcm_info_set_##field(info, value); \
	}
PCM_INFO_SET(device)
PCM_INFO_SET(subdevice)
PCM_INFO_SET(stream)

FN(jint, ctl_1pcm_1info)(JNIEnv *env, jclass cls, jlong ctlHandle, jlong infoHandle)
{
	snd_ctl_t *ctl = get(ctlHandle, CTL);
	snd_pcm_info_t *info = get(infoHandle, PCM_INFO);

	return ctl && info ? snd_ctl_pcm_info(ctl, info) : -EBADF;
}

FN(void, pcm_1info_1free)(JNIEnv *env, jclass cls, jlong infoHandle)
{
	snd_pcm_info_t *info = take(infoHandle, PCM_INFO);

	if (info)
		snd_pcm_info_free(info);
}
