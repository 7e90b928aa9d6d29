/*
 * Stand-in for the camera maker's native library libnative-lib (the SDK that talks to the Wi-Fi
 * camera), written from this project's callers of com.normelor.RealCam. The camera's SD card is
 * the folder named by the Java property realcam.sdcard (.MP4 files hold raw H.264 Annex-B), the
 * live picture is the raw H.264 file named by realcam.live. Only the natives the project calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <dirent.h>
#include <sys/stat.h>

#define FPS 30
#define JMPFW 4
#define JMPBW 5
#define JMPPAUSE 6

enum { NONE, LIVE, VIDEO, PHOTO };
#define ALL ((1 << LIVE) | (1 << VIDEO) | (1 << PHOTO))

typedef struct { unsigned char *buf; long len; int n; long *beg, *end; } Clip;

static JavaVM *vm;
static jclass cam;
static jmethodID on_video, on_notify;
static int cur_folder;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv;
static pthread_t th;
static int started, running, stopping, paused, kind, jump;

/* what the streaming thread plays: a clip, or the folder's files to go on with */
static Clip clip;
static char *folder;
static char **files;
static int nfiles, fileidx, frame;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved)
{
	pthread_condattr_t a;
	vm = v;
	pthread_condattr_init(&a);
	pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
	pthread_cond_init(&cv, &a);
	return JNI_VERSION_1_6;
}

static void cache(JNIEnv *e, jclass c)
{
	if (cam) return;
	cam = (*e)->NewGlobalRef(e, c);
	on_video = (*e)->GetStaticMethodID(e, cam, "nativeOnVideo", "([BJ)V");
	on_notify = (*e)->GetStaticMethodID(e, cam, "nativeOnNotify", "(I[B)V");
}

static char *prop(JNIEnv *e, const char *name)
{
	jclass sys = (*e)->FindClass(e, "java/lang/System");
	jmethodID get = (*e)->GetStaticMethodID(e, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*e)->CallStaticObjectMethod(e, sys, get, (*e)->NewStringUTF(e, name));
	char *r = NULL;
	if (v) {
		const char *s = (*e)->GetStringUTFChars(e, v, NULL);
		r = strdup(s);
		(*e)->ReleaseStringUTFChars(e, v, s);
	}
	return r;
}

static int by_name(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

static char *join(const char *dir, const char *name)
{
	char *p = malloc(strlen(dir) + strlen(name) + 2);
	sprintf(p, "%s/%s", dir, name);
	return p;
}

/* sorted names of the subfolders (dirs=1) or files (dirs=0) of path */
static int list(const char *path, int dirs, char ***out)
{
	DIR *d = path ? opendir(path) : NULL;
	struct dirent *de;
	struct stat st;
	char *p, **v = NULL;
	int n = 0, skip;
	*out = NULL;
	if (!d) return 0;
	while ((de = readdir(d))) {
		if (de->d_name[0] == '.') continue;
		p = join(path, de->d_name);
		skip = stat(p, &st) || (S_ISDIR(st.st_mode) ? !dirs : dirs);
		free(p);
		if (skip) continue;
		v = realloc(v, (n + 1) * sizeof *v);
		v[n++] = strdup(de->d_name);
	}
	closedir(d);
	qsort(v, n, sizeof *v, by_name);
	*out = v;
	return n;
}

static void free_list(char **v, int n)
{
	while (n > 0) free(v[--n]);
	free(v);
}

/* level 0: the card's folders; level 1: the current folder's files (its path into *dir) */
static int names(JNIEnv *e, int level, char **dir, char ***v)
{
	char *card = prop(e, "realcam.sdcard");
	char **dirs;
	int nd = list(card, 1, &dirs), n = 0;
	*v = NULL;
	*dir = NULL;
	if (level == 0) {
		*v = dirs;
		n = nd;
	} else {
		if (level == 1 && cur_folder < nd) {
			*dir = join(card, dirs[cur_folder]);
			n = list(*dir, 0, v);
		}
		free_list(dirs, nd);
	}
	free(card);
	return n;
}

static int ends_with(const char *s, const char *t)
{
	size_t a = strlen(s), b = strlen(t);
	return a >= b && !strcmp(s + a - b, t);
}

static unsigned char *read_file(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	unsigned char *b;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	*len = ftell(f);
	fseek(f, 0, SEEK_SET);
	b = malloc(*len + 1);
	if (fread(b, 1, *len, f) != (size_t)*len) { free(b); b = NULL; }
	fclose(f);
	return b;
}

static void free_clip(Clip *c)
{
	free(c->buf);
	free(c->beg);
	free(c->end);
	memset(c, 0, sizeof *c);
}

static long find_sc(const unsigned char *b, long from, long len)
{
	for (; from + 2 < len; from++)
		if (b[from] == 0 && b[from + 1] == 0 && b[from + 2] == 1) return from;
	return len;
}

/*
 * Loads an Annex-B file and splits it into frames: the NALs up to and including a slice form one
 * frame (so SPS+PPS+IDR is one). beg is the first NAL's header, end the next frame's start code.
 */
static int load_clip(const char *path, Clip *c)
{
	long i, sc, h = -1, open = -1;
	memset(c, 0, sizeof *c);
	if (!(c->buf = read_file(path, &c->len))) return 0;
	c->beg = malloc((c->len / 3 + 1) * sizeof(long));
	c->end = malloc((c->len / 3 + 1) * sizeof(long));
	for (i = find_sc(c->buf, 0, c->len);; i = find_sc(c->buf, h, c->len)) {
		for (sc = i; h >= 0 && sc > h && c->buf[sc - 1] == 0; sc--)
			;
		if (h >= 0 && open < 0) open = h;
		if (h >= 0 && (c->buf[h] & 0x1f) >= 1 && (c->buf[h] & 0x1f) <= 5) {
			c->beg[c->n] = open;
			c->end[c->n++] = sc;
			open = -1;
		}
		if (i >= c->len) break;
		h = i + 3;
	}
	return c->n;
}

static void now(struct timespec *t)
{
	clock_gettime(CLOCK_MONOTONIC, t);
}

static void add_ns(struct timespec *t, long ns)
{
	t->tv_nsec += ns;
	t->tv_sec += t->tv_nsec / 1000000000L;
	t->tv_nsec %= 1000000000L;
}

static void send_video(JNIEnv *e, const unsigned char head[4], const unsigned char *p, long n, jlong time)
{
	jbyteArray a = (*e)->NewByteArray(e, n + 4);
	(*e)->SetByteArrayRegion(e, a, 0, 4, (const jbyte *)head);
	(*e)->SetByteArrayRegion(e, a, 4, n, (const jbyte *)p);
	(*e)->CallStaticVoidMethod(e, cam, on_video, a, time);
	if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
	(*e)->DeleteLocalRef(e, a);
}

static void send_notify(JNIEnv *e, int index)
{
	jbyteArray a = (*e)->NewByteArray(e, 2);
	jbyte d[2] = { (jbyte)(index & 0xff), (jbyte)((index >> 8) & 0xff) };
	(*e)->SetByteArrayRegion(e, a, 0, 2, d);
	(*e)->CallStaticVoidMethod(e, cam, on_notify, 0, a);
	if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
	(*e)->DeleteLocalRef(e, a);
}

/* the folder's next .MP4 after fileidx into clip; 0 when there is none */
static int next_video(void)
{
	char *p;
	int ok;
	free_clip(&clip);
	while (++fileidx < nfiles) {
		if (!ends_with(files[fileidx], ".MP4")) continue;
		p = join(folder, files[fileidx]);
		ok = load_clip(p, &clip);
		free(p);
		if (ok) return 1;
		free_clip(&clip);
	}
	return 0;
}

/* one thread for live, video and photo: sends a frame, then waits for its time or a change */
static void *stream(void *arg)
{
	JNIEnv *e;
	struct timespec due;
	long sent = 0;
	(*vm)->AttachCurrentThread(vm, (void **)&e, NULL);
	now(&due);
	pthread_mutex_lock(&mu);
	while (!stopping) {
		unsigned char head[4] = { 0, 0, 0, 1 };
		long b = 0, n = 0, wait = 1000000000L / FPS;
		if (paused) {
			pthread_cond_wait(&cv, &mu);
			now(&due);
			continue;
		}
		if (jump) {
			frame += jump;
			if (frame > clip.n - 1) frame = clip.n - 1;
			if (frame < 0) frame = 0;
			jump = 0;
		}
		if (kind == PHOTO) {
			head[0] = 0xAA;
			memcpy(head + 1, clip.buf + 1, 3);
			b = 4;
			n = clip.len - 4;
			wait = 1000000000L;
		} else {
			if (frame >= clip.n) {
				if (kind == LIVE) frame = 0;
				else if (next_video()) {
					frame = 0;
					pthread_mutex_unlock(&mu);
					send_notify(e, fileidx);
					pthread_mutex_lock(&mu);
					continue;
				} else break;
			}
			b = clip.beg[frame];
			n = clip.end[frame] - b;
			if (kind == VIDEO) {
				int pos = (frame + 1) / FPS;
				head[0] = 0xAA;
				head[1] = (pos >> 8) & 0xff;
				head[2] = pos & 0xff;
				head[3] = 0;
			}
			frame++;
		}
		pthread_mutex_unlock(&mu);
		send_video(e, head, clip.buf + b, n, (jlong)(sent++ * 100 / FPS));
		pthread_mutex_lock(&mu);
		add_ns(&due, wait);
		while (!stopping && !paused && !jump && pthread_cond_timedwait(&cv, &mu, &due) == 0)
			;
	}
	running = 0;
	pthread_mutex_unlock(&mu);
	(*vm)->DetachCurrentThread(vm);
	return arg;
}

/* stops the streaming thread (only if it plays one of the kinds in mask) and frees its data */
static void stop_stream(int mask)
{
	pthread_mutex_lock(&mu);
	if (!started || !(mask & (1 << kind))) {
		pthread_mutex_unlock(&mu);
		return;
	}
	stopping = 1;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	pthread_join(th, NULL);
	free_clip(&clip);
	free_list(files, nfiles);
	free(folder);
	folder = NULL;
	files = NULL;
	nfiles = 0;
	started = running = stopping = paused = jump = 0;
	kind = NONE;
}

/* starts the thread on clip (already loaded) */
static void start_stream(int k, int first)
{
	kind = k;
	frame = first;
	started = running = 1;
	pthread_create(&th, NULL, stream, NULL);
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_init(JNIEnv *e, jclass c)
{
	cache(e, c);
	fprintf(stderr, "native-lib: init\n");
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_uninit(JNIEnv *e, jclass c)
{
	stop_stream(ALL);
	fprintf(stderr, "native-lib: uninit\n");
}

JNIEXPORT jbyteArray JNICALL Java_com_normelor_RealCam_getPortArray(JNIEnv *e, jclass c)
{
	static const jbyte ports[8] = { (jbyte)0xC3, 0x74, (jbyte)0xC3, 0x75, (jbyte)0xC3, 0x76, (jbyte)0xC3, 0x77 };
	jbyteArray a = (*e)->NewByteArray(e, 8);
	(*e)->SetByteArrayRegion(e, a, 0, 8, ports);
	return a;
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_setLogLevel(JNIEnv *e, jclass c, jint mode)
{
	fprintf(stderr, "native-lib: log level 0x%x\n", mode);
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_setWEPEncrypt(JNIEnv *e, jclass c, jbyteArray data, jint len)
{
	fprintf(stderr, "native-lib: WEP key block of %d bytes\n", len);
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_sendTwcCmd(JNIEnv *e, jclass c, jbyte op, jbyteArray data, jint size, jint flag)
{
	fprintf(stderr, "native-lib: TWC cmd %d, %d bytes, flag %d\n", op, size, flag);
}

JNIEXPORT jint JNICALL Java_com_normelor_RealCam_audio32Encode(JNIEnv *e, jclass c, jbyteArray buf, jbyteArray out, jint size)
{
	jbyte *p = (*e)->GetByteArrayElements(e, buf, NULL);
	(*e)->SetByteArrayRegion(e, out, 0, size, p);
	(*e)->ReleaseByteArrayElements(e, buf, p, JNI_ABORT);
	return size;
}

JNIEXPORT jint JNICALL Java_com_normelor_RealCam_genAudio32Header(JNIEnv *e, jclass c, jbyteArray out, jint size)
{
	jbyte h[8] = { 'A', 'U', '3', '2', (jbyte)(size >> 24), (jbyte)(size >> 16), (jbyte)(size >> 8), (jbyte)size };
	(*e)->SetByteArrayRegion(e, out, 0, 8, h);
	return 8;
}

JNIEXPORT jboolean JNICALL Java_com_normelor_RealCam_deviceFileMenuInit(JNIEnv *e, jclass c)
{
	cur_folder = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_normelor_RealCam_deviceFileMenuUnInit(JNIEnv *e, jclass c)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_normelor_RealCam_getFileItemCount(JNIEnv *e, jclass c, jint level)
{
	char *dir, **v;
	int n = names(e, level, &dir, &v);
	free_list(v, n);
	free(dir);
	return n;
}

/* the callers pass the index first and the level second */
JNIEXPORT jstring JNICALL Java_com_normelor_RealCam_getFileNameInIndex(JNIEnv *e, jclass c, jint index, jint level)
{
	char *dir, **v;
	int n = names(e, level, &dir, &v);
	jstring r = (*e)->NewStringUTF(e, index >= 0 && index < n ? v[index] : "");
	free_list(v, n);
	free(dir);
	return r;
}

JNIEXPORT jboolean JNICALL Java_com_normelor_RealCam_switchToFileFolder(JNIEnv *e, jclass c, jint i)
{
	char *dir, **v;
	int n = names(e, 0, &dir, &v);
	free_list(v, n);
	if (i < 0 || i >= n) return JNI_FALSE;
	cur_folder = i;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_exitDeviceFile(JNIEnv *e, jclass c)
{
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_parseVideoFileInfo(JNIEnv *e, jclass c, jboolean clear)
{
}

JNIEXPORT jint JNICALL Java_com_normelor_RealCam_getVideoLength(JNIEnv *e, jclass c, jint i)
{
	char *dir, *p, **v;
	int n = names(e, 1, &dir, &v), len = 0;
	Clip k;
	if (i >= 0 && i < n && ends_with(v[i], ".MP4")) {
		p = join(dir, v[i]);
		len = load_clip(p, &k) / FPS;
		free_clip(&k);
		free(p);
	}
	free_list(v, n);
	free(dir);
	return len;
}

JNIEXPORT jboolean JNICALL Java_com_normelor_RealCam_startDeviceFilePlay(JNIEnv *e, jclass c, jint mode, jint i, jint pos)
{
	char *dir, *p, **v;
	int n, k = NONE, ok = 0;
	cache(e, c);
	stop_stream(ALL);
	n = names(e, 1, &dir, &v);
	if (i < 0 || i >= n) {
		free_list(v, n);
		free(dir);
		return JNI_FALSE;
	}
	p = join(dir, v[i]);
	pthread_mutex_lock(&mu);
	if (ends_with(p, ".MP4")) {
		k = VIDEO;
		ok = load_clip(p, &clip) > 0;
	} else if (ends_with(p, ".JPG")) {
		k = PHOTO;
		ok = (clip.buf = read_file(p, &clip.len)) != NULL && clip.len > 4;
	}
	if (ok) {
		folder = dir;
		files = v;
		nfiles = n;
		fileidx = i;
		start_stream(k, pos * FPS < clip.n ? pos * FPS : 0);
	} else {
		free_clip(&clip);
		free_list(v, n);
		free(dir);
	}
	pthread_mutex_unlock(&mu);
	fprintf(stderr, "native-lib: play %s: %s\n", p, ok ? "ok" : "refused");
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_normelor_RealCam_stopDeviceFilePlay(JNIEnv *e, jclass c)
{
	stop_stream((1 << VIDEO) | (1 << PHOTO));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_normelor_RealCam_devicePlayControl(JNIEnv *e, jclass c, jint type, jint par)
{
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&mu);
	if (running && (kind == VIDEO || kind == PHOTO)) {
		ok = JNI_TRUE;
		if (type == JMPPAUSE) paused = !paused;
		else if (type == JMPFW && kind == VIDEO) jump = 10 * FPS;
		else if (type == JMPBW && kind == VIDEO) jump = -10 * FPS;
		else ok = JNI_FALSE;
		pthread_cond_broadcast(&cv);
	}
	pthread_mutex_unlock(&mu);
	return ok;
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_sendStartCmd(JNIEnv *e, jclass c, jbyteArray data)
{
	char *path = prop(e, "realcam.live");
	int ok;
	cache(e, c);
	stop_stream(ALL);
	pthread_mutex_lock(&mu);
	ok = path && load_clip(path, &clip) > 0;
	if (ok) start_stream(LIVE, 0);
	else free_clip(&clip);
	pthread_mutex_unlock(&mu);
	fprintf(stderr, "native-lib: live %s: %s\n", path ? path : "(realcam.live unset)", ok ? "ok" : "refused");
	free(path);
}

JNIEXPORT void JNICALL Java_com_normelor_RealCam_sendStopCmd(JNIEnv *e, jclass c)
{
	stop_stream(1 << LIVE);
}
