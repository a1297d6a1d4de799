/*
 * Stand-in for a sound card (these machines have none), preloaded by stubs/alsa/run.
 * The card folders of $ALSA_STANDIN_DIR, in name order, are the cards: ALSA's card and control calls
 * are answered from their files (one capture device 0 each), the PCM buffer is limited to a real
 * card's size, and capture reads are paced to the sample rate, as a card delivers them, with silence
 * after the end of the card's capture.raw (stubs/alsa/asoundrc makes plughw read that file). A card whose
 * folder is gone is unplugged: its open streams fail with -ENODEV from then on, as a real card's do.
 */
#define _GNU_SOURCE
#include <alsa/asoundlib.h>
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_CARDS 32
#define MAX_STREAMS 16
#define BUFFER_MAX_FRAMES 8192

/* The start of the kernel's struct snd_ctl_card_info and struct snd_pcm_info (<sound/asound.h>, which
 * clashes with <alsa/asoundlib.h>): ALSA's snd_ctl_card_info_t and snd_pcm_info_t. */
struct card_info {
	int card;
	int pad;
	unsigned char id[16];
	unsigned char driver[16];
	unsigned char name[32];
	unsigned char longname[80];
	unsigned char reserved_[16];
	unsigned char mixername[80];
	unsigned char components[128];
};

struct pcm_info {
	unsigned int device;
	unsigned int subdevice;
	int stream;
	int card;
	unsigned char id[64];
	unsigned char name[80];
	unsigned char subname[32];
	int dev_class;
	int dev_subclass;
	unsigned int subdevices_count;
	unsigned int subdevices_avail;
};

struct standin_ctl {
	int card;
	char id[64];
};

struct stream {
	snd_pcm_t *pcm;
	long long frames;
	long long file_frames;
	unsigned int rate;
	struct timespec start;
	char dir[4096];
	int gone;
};

static struct stream streams[MAX_STREAMS];
static pthread_mutex_t streams_lock = PTHREAD_MUTEX_INITIALIZER;

static int by_name(const struct dirent **a, const struct dirent **b)
{
	return strcmp((*a)->d_name, (*b)->d_name);
}

/* Fills ids with the card folders in name order; returns how many there are. */
static int card_ids(char ids[MAX_CARDS][64])
{
	const char *dir = getenv("ALSA_STANDIN_DIR");
	struct dirent **list;
	int n, count = 0;

	if (!dir || (n = scandir(dir, &list, NULL, by_name)) < 0)
		return 0;
	for (int i = 0; i < n; i++) {
		if (list[i]->d_type == DT_DIR && list[i]->d_name[0] != '.' && count < MAX_CARDS)
			snprintf(ids[count++], 64, "%s", list[i]->d_name);
		free(list[i]);
	}
	free(list);
	return count;
}

/* Copies the first line of a file of the card's folder into out ("" without the file). */
static void read_card_file(const char *id, const char *file, unsigned char *out, size_t len)
{
	char path[4096];
	FILE *f;

	out[0] = 0;
	snprintf(path, sizeof path, "%s/%s/%s", getenv("ALSA_STANDIN_DIR"), id, file);
	if ((f = fopen(path, "r"))) {
		if (fgets((char *)out, len, f))
			out[strcspn((char *)out, "\n")] = 0;
		fclose(f);
	}
}

int snd_card_next(int *rcard)
{
	char ids[MAX_CARDS][64];
	int next = *rcard < 0 ? 0 : *rcard + 1;

	*rcard = next < card_ids(ids) ? next : -1;
	return 0;
}

/* Opens "hw:<number>" or "hw:<id>" of a stand-in card. */
int snd_ctl_open(snd_ctl_t **ctlp, const char *name, int mode)
{
	char ids[MAX_CARDS][64];
	int count = card_ids(ids), card = -1;
	char *end;
	struct standin_ctl *ctl;

	if (strncmp(name, "hw:", 3) != 0)
		return -ENOENT;
	for (int i = 0; i < count; i++)
		if (strcmp(name + 3, ids[i]) == 0)
			card = i;
	if (card < 0) {
		card = strtol(name + 3, &end, 10);
		if (end == name + 3 || *end || card < 0 || card >= count)
			return -ENOENT;
	}
	ctl = calloc(1, sizeof *ctl);
	ctl->card = card;
	strcpy(ctl->id, ids[card]);
	*ctlp = (snd_ctl_t *)ctl;
	return 0;
}

int snd_ctl_close(snd_ctl_t *ctl)
{
	free(ctl);
	return 0;
}

int snd_ctl_card_info(snd_ctl_t *ctl, snd_ctl_card_info_t *info)
{
	struct standin_ctl *c = (struct standin_ctl *)ctl;
	struct card_info *i = (struct card_info *)info;

	memset(i, 0, sizeof *i);
	i->card = c->card;
	snprintf((char *)i->id, sizeof i->id, "%s", c->id);
	read_card_file(c->id, "driver", i->driver, sizeof i->driver);
	read_card_file(c->id, "name", i->name, sizeof i->name);
	read_card_file(c->id, "name", i->longname, sizeof i->longname);
	read_card_file(c->id, "name", i->mixername, sizeof i->mixername);
	return 0;
}

int snd_ctl_pcm_next_device(snd_ctl_t *ctl, int *device)
{
	*device = *device < 0 ? 0 : -1;
	return 0;
}

/* Only device 0, subdevice 0, capture. */
int snd_ctl_pcm_info(snd_ctl_t *ctl, snd_pcm_info_t *info)
{
	struct standin_ctl *c = (struct standin_ctl *)ctl;
	struct pcm_info *i = (struct pcm_info *)info;

	if (i->device != 0 || i->subdevice != 0 || i->stream != SND_PCM_STREAM_CAPTURE)
		return -ENOENT;
	i->card = c->card;
	read_card_file(c->id, "name", i->id, sizeof i->id);
	read_card_file(c->id, "name", i->name, sizeof i->name);
	snprintf((char *)i->subname, sizeof i->subname, "subdevice #0");
	i->subdevices_count = 1;
	i->subdevices_avail = 1;
	return 0;
}

int snd_pcm_hw_params_any(snd_pcm_t *pcm, snd_pcm_hw_params_t *params)
{
	static int (*next)(snd_pcm_t *, snd_pcm_hw_params_t *);
	snd_pcm_uframes_t max = BUFFER_MAX_FRAMES;
	int err;

	if (!next)
		next = dlsym(RTLD_NEXT, "snd_pcm_hw_params_any");
	if ((err = next(pcm, params)) < 0)
		return err;
	snd_pcm_hw_params_set_buffer_size_max(pcm, params, &max);
	return err;
}

/* The pacing and position of a capture stream, from its first read on. */
static struct stream *stream_of(snd_pcm_t *pcm)
{
	struct stream *s = NULL;
	snd_pcm_hw_params_t *params;
	const char *card = strstr(snd_pcm_name(pcm), "CARD=");
	char path[4096];
	struct stat st;

	pthread_mutex_lock(&streams_lock);
	for (int i = 0; i < MAX_STREAMS && !s; i++)
		if (streams[i].pcm == pcm)
			s = &streams[i];
	for (int i = 0; i < MAX_STREAMS && !s; i++)
		if (!streams[i].pcm) {
			s = &streams[i];
			s->pcm = pcm;
			s->frames = 0;
			s->rate = 44100;
			snd_pcm_hw_params_alloca(&params);
			if (snd_pcm_hw_params_current(pcm, params) == 0)
				snd_pcm_hw_params_get_rate(params, &s->rate, NULL);
			s->gone = 0;
			snprintf(s->dir, sizeof s->dir, "%s/%.*s", getenv("ALSA_STANDIN_DIR"),
				 card ? (int)strcspn(card + 5, ",") : 0, card ? card + 5 : "");
			snprintf(path, sizeof path, "%s/capture.raw", s->dir);
			s->file_frames = !card ? LLONG_MAX : stat(path, &st) == 0 ? snd_pcm_bytes_to_frames(pcm, st.st_size) : 0;
			clock_gettime(CLOCK_MONOTONIC, &s->start);
		}
	pthread_mutex_unlock(&streams_lock);
	return s;
}

snd_pcm_sframes_t snd_pcm_readi(snd_pcm_t *pcm, void *buffer, snd_pcm_uframes_t size)
{
	static snd_pcm_sframes_t (*next)(snd_pcm_t *, void *, snd_pcm_uframes_t);
	snd_pcm_sframes_t n;
	struct stream *s;
	struct timespec due;
	struct stat st;
	long long left, ns;

	if (!next)
		next = dlsym(RTLD_NEXT, "snd_pcm_readi");
	n = next(pcm, buffer, size);
	if (n <= 0 || !(s = stream_of(pcm)))
		return n;
	if (stat(s->dir, &st) != 0)
		s->gone = 1;
	if (s->gone)
		return -ENODEV;
	left = s->file_frames - s->frames;
	if (left < 0)
		left = 0;
	if (left < n)
		memset((char *)buffer + snd_pcm_frames_to_bytes(pcm, left), 0, snd_pcm_frames_to_bytes(pcm, n - left));
	s->frames += n;
	ns = s->frames * 1000000000LL / s->rate;
	due.tv_sec = s->start.tv_sec + (s->start.tv_nsec + ns) / 1000000000LL;
	due.tv_nsec = (s->start.tv_nsec + ns) % 1000000000LL;
	clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);
	return n;
}

int snd_pcm_close(snd_pcm_t *pcm)
{
	static int (*next)(snd_pcm_t *);

	if (!next)
		next = dlsym(RTLD_NEXT, "snd_pcm_close");
	pthread_mutex_lock(&streams_lock);
	for (int i = 0; i < MAX_STREAMS; i++)
		if (streams[i].pcm == pcm)
			streams[i].pcm = NULL;
	pthread_mutex_unlock(&streams_lock);
	return next(pcm);
}
