/*
 * Stand-in for the game engine (the library GameBuild makes, libff8-<edition>.so, or a bundled
 * libff8.so), which is a whole engine and is not rebuilt here. It implements only the native
 * methods that GameActivity and CompanionView declare, and keeps a little game state: the play
 * time, the location, the party and its place on the world map (moved by the d-pad and the stick),
 * the speed, no-encounter and Battle+ settings, and its achievements. Start wins a battle: the
 * first one unlocks "First battle" (achievements/unlocks.txt and steam/pending.txt). Save states
 * carry the header that SaveStates reads, then the state as text.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum { UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, START = 16 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int running;
static char root[4096];
static int speed = 1, noenc, bplus, fps = 30;
static double play;            /* seconds of play */
static int wx = 147456, wy = 114688, world = 1;
static char location[48] = "Balamb Garden";
static int buttons, stick = 0x8080, battles, achseq;
static const char *party[] = {"Squall", "Zell", "Selphie"};
static const int party_id[] = {0, 1, 2};

static JavaVM *vm;
static jclass game;

static void say(const char *fmt, ...) __attribute__((format(printf, 1, 2)));

/* A line for ff8.log, handed to GameActivity.engineLog. */
static void say(const char *fmt, ...) {
    char line[512];
    if (!vm) return;
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    JNIEnv *env;
    int attached = 0;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
        attached = 1;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, game, "engineLog", "(Ljava/lang/String;)V");
    if (m) (*env)->CallStaticVoidMethod(env, game, m, (*env)->NewStringUTF(env, line));
    if (attached) (*vm)->DetachCurrentThread(vm);
}

static void append(const char *rel, const char *text) {
    char path[4200], dir[4200];
    snprintf(path, sizeof path, "%s/%s", root, rel);
    snprintf(dir, sizeof dir, "%s", path);
    for (char *p = dir + strlen(root) + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(dir, 0777); *p = '/'; }
    FILE *f = fopen(path, "a");
    if (f) { fputs(text, f); fclose(f); }
}

static const char *setting(const char *settings, const char *key, char *out, size_t n) {
    size_t k = strlen(key);
    for (const char *p = settings; p && *p; ) {
        const char *end = strchr(p, '\n');
        size_t len = end ? (size_t) (end - p) : strlen(p);
        if (len > k && !strncmp(p, key, k) && p[k] == '=') {
            snprintf(out, n, "%.*s", (int) (len - k - 1), p + k + 1);
            return out;
        }
        p = end ? end + 1 : NULL;
    }
    return NULL;
}

static int flag(const char *settings, const char *key) {
    char v[16];
    return setting(settings, key, v, sizeof v) && (!strcmp(v, "true") || !strcmp(v, "1"));
}

/* A battle won: the first unlocks the first achievement. */
static void battle(void) {
    battles++;
    say("battle %d won", battles);
    if (battles == 1) {
        char line[64];
        snprintf(line, sizeof line, "1\t%ld\n", (long) time(NULL));
        append("achievements/unlocks.txt", line);
        append("steam/pending.txt", "FIRST\n");
        achseq++;
        say("achievement unlocked: First battle");
    }
}

JNIEXPORT jint JNICALL Java_com_dravavik_GameActivity_nativeRun(JNIEnv *env, jclass cls, jstring jroot,
                                                                  jstring jsettings) {
    (*env)->GetJavaVM(env, &vm);
    game = (*env)->NewGlobalRef(env, cls);
    const char *r = (*env)->GetStringUTFChars(env, jroot, NULL);
    const char *s = (*env)->GetStringUTFChars(env, jsettings, NULL);
    char v[64];
    pthread_mutex_lock(&lock);
    snprintf(root, sizeof root, "%s", r);
    speed = setting(s, "speed", v, sizeof v) ? atoi(v) : 1;
    if (speed < 1) speed = 1;
    if (setting(s, "fps", v, sizeof v) && atoi(v) > 0) fps = atoi(v);
    noenc = flag(s, "no_encounters");
    bplus = flag(s, "battle_plus");
    running = 1;
    pthread_mutex_unlock(&lock);
    struct stat st;
    char catalog[4200];
    snprintf(catalog, sizeof catalog, "%s/achievements/ff7-local.txt", root);
    if (stat(catalog, &st))
        append("achievements/ff7-local.txt", "achievements\nid:flags:title:description\n"
               "1:0:\"First battle\":\"Win a battle\":0:0:0:0:10\n"
               "2:0:\"Globetrotter\":\"Walk the world map\":0:0:0:0:25\n");
    say("engine stand-in started: speed %d, fps %d, no encounters %d, battle+ %d, screen %s", speed, fps, noenc,
        bplus, setting(s, "test_screen", v, sizeof v) && *v ? v : "native");
    (*env)->ReleaseStringUTFChars(env, jroot, r);
    (*env)->ReleaseStringUTFChars(env, jsettings, s);
    struct timespec tick = {0, 1000000000L / fps};
    while (running) {
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&lock);
        play += (double) speed / fps;
        int step = 256 * speed, sx = (stick >> 8 & 0xff) - 128, sy = (stick & 0xff) - 128;
        if (world) {
            wx += ((buttons & RIGHT) ? step : 0) - ((buttons & LEFT) ? step : 0) + sx * step / 128;
            wy += ((buttons & DOWN) ? step : 0) - ((buttons & UP) ? step : 0) + sy * step / 128;
            wx = wx < 0 ? 0 : wx > 294911 ? 294911 : wx;
            wy = wy < 0 ? 0 : wy > 229375 ? 229375 : wy;
        }
        pthread_mutex_unlock(&lock);
    }
    say("engine stand-in stopped after %.0f s of play", play);
    return 0;
}

JNIEXPORT void JNICALL Java_com_dravavik_GameActivity_nativeStop(JNIEnv *env, jclass cls) {
    running = 0;
}

JNIEXPORT void JNICALL Java_com_dravavik_GameActivity_nativePad(JNIEnv *env, jclass cls, jint b, jint l2, jint r2,
                                                                 jint s) {
    pthread_mutex_lock(&lock);
    int pressed = b & ~buttons;
    buttons = b;
    stick = s;
    pthread_mutex_unlock(&lock);
    if (pressed) say("pad %04x", b);
    if (pressed & START) battle();
}

/* Saves or loads a state: the 216-byte header, then "play x y location" as text. */
JNIEXPORT jboolean JNICALL Java_com_dravavik_GameActivity_nativeState(JNIEnv *env, jclass cls, jboolean load,
                                                                       jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int ok = 0;
    unsigned char h[0xD8] = {0};
    pthread_mutex_lock(&lock);
    FILE *f = fopen(path, load ? "rb" : "wb");
    if (f && load) {
        double p;
        int x, y;
        char where[48];
        if (fread(h, 1, sizeof h, f) == sizeof h && !memcmp(h, "FF7", 3)
            && fscanf(f, "%lf %d %d %47[^\n]", &p, &x, &y, where) == 4) {
            play = p; wx = x; wy = y;
            snprintf(location, sizeof location, "%s", where);
            ok = 1;
        }
    } else if (f) {
        int32_t version = 3, size = 0xD8;
        int64_t now = time(NULL);
        uint32_t secs = (uint32_t) play;
        memcpy(h, "FF7S", 4);
        memcpy(h + 8, &version, 4);
        memcpy(h + 12, &size, 4);
        memcpy(h + 80, &now, 8);
        snprintf((char *) h + 160, 48, "%s", location);
        memcpy(h + 208, &secs, 4);
        ok = fwrite(h, 1, sizeof h, f) == sizeof h && fprintf(f, "%f %d %d %s\n", play, wx, wy, location) > 0;
    }
    if (f) fclose(f);
    pthread_mutex_unlock(&lock);
    say("%s state %s: %s", load ? "load" : "save", path, ok ? "ok" : "failed");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_dravavik_CompanionView_nativeSnapshot(JNIEnv *env, jclass cls) {
    char json[1024];
    pthread_mutex_lock(&lock);
    int n = snprintf(json, sizeof json,
                     "{\"speed\":%d,\"noenc\":%d,\"bplus\":%d,\"achseq\":%d,\"ach\":\"%s\",\"achpts\":%d,"
                     "\"play\":%d,\"location\":\"%s\",\"world\":%d,\"x\":%d,\"y\":%d,\"party\":[",
                     speed, noenc, bplus, achseq, achseq ? "First battle" : "", achseq ? 10 : 0, (int) play, location,
                     world, wx, wy);
    for (int i = 0; i < 3; i++)
        n += snprintf(json + n, sizeof json - n, "%s{\"id\":%d,\"name\":\"%s\"}", i ? "," : "", party_id[i], party[i]);
    snprintf(json + n, sizeof json - n, "]}");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, json);
}
