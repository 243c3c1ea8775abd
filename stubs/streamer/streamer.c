/*
 * Stand-in for the native "streamer" library (RTSP client, decoder and renderer) that the app
 * loads with System.loadLibrary("streamer"). It decodes no video: for each client it sends an
 * RTSP DESCRIBE for the stream, and once the recorder answers 200 it reports the frame size from
 * the SDP (a=x-dimensions:W,H) to ChannelView.initSize and then, about twice a second as a
 * decoder would for its frames, the frame size again and the stream's clock to
 * ChannelView.setTimeText, until the client is stopped. A playback stream asks again on every
 * tick, so its clock follows the recorder when playback is moved to another time.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    char *uri;
    char *account;
    char *password;
    volatile int stop;
    jobject surface;
    int preview;
} client_t;

static pthread_mutex_t clients_lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID client_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "nClient", "J");
}

static client_t *get_client(JNIEnv *env, jobject thiz) {
    return (client_t *)(intptr_t)(*env)->GetLongField(env, thiz, client_field(env, thiz));
}

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void base64(const char *in, char *out) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(in), i, o = 0;
    for (i = 0; i < n; i += 3) {
        unsigned v = (unsigned char)in[i] << 16;
        if (i + 1 < n) v |= (unsigned char)in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char)in[i + 2];
        out[o++] = t[(v >> 18) & 63];
        out[o++] = t[(v >> 12) & 63];
        out[o++] = i + 1 < n ? t[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? t[v & 63] : '=';
    }
    out[o] = 0;
}

/* Sends DESCRIBE for uri and reads the answer into buf; returns the status code or -1. */
static int describe(client_t *c, char *buf, size_t size) {
    char host[256] = "", cred[512], auth[700], req[2048];
    int port = 554;
    if (sscanf(c->uri, "rtsp://%255[^:/]:%d", host, &port) < 1) return -1;
    struct addrinfo hints = {0}, *ai = NULL;
    char portstr[16];
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(portstr, sizeof portstr, "%d", port);
    if (getaddrinfo(host, portstr, &hints, &ai) != 0) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct timeval tv = {2, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        if (fd >= 0) close(fd);
        freeaddrinfo(ai);
        return -1;
    }
    freeaddrinfo(ai);
    snprintf(cred, sizeof cred, "%s:%s", c->account, c->password);
    base64(cred, auth);
    int len = snprintf(req, sizeof req,
                       "DESCRIBE %s RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n"
                       "Authorization: Basic %s\r\nUser-Agent: streamer stand-in\r\n\r\n",
                       c->uri, auth);
    if (write(fd, req, len) != len) {
        close(fd);
        return -1;
    }
    size_t got = 0;
    ssize_t r;
    while (got + 1 < size && (r = read(fd, buf + got, size - 1 - got)) > 0) {
        got += r;
        buf[got] = 0;
        char *end = strstr(buf, "\r\n\r\n");
        if (end) {
            char *cl = strstr(buf, "Content-Length:");
            size_t body = cl ? (size_t)atoi(cl + 15) : 0;
            if (got >= (size_t)(end + 4 - buf) + body) break;
        }
    }
    buf[got] = 0;
    close(fd);
    int status = -1;
    if (sscanf(buf, "RTSP/1.0 %d", &status) != 1) return -1;
    return status;
}

/* Parses an RFC 2326 clock value such as 20261212T101500Z into epoch milliseconds. */
static long long parse_clock(const char *s) {
    struct tm tm = {0};
    if (sscanf(s, "%4d%2d%2dT%2d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour,
               &tm.tm_min, &tm.tm_sec) != 6)
        return 0;
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    return (long long)timegm(&tm) * 1000;
}

static void sleep_ms(client_t *c, int ms) {
    for (int i = 0; i < ms / 50 && !c->stop; i++) usleep(50000);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nativeClassInit(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_jalsaria_view_ChannelView_nativeClassInit(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nCreateClient(
        JNIEnv *env, jobject thiz, jstring uri, jstring account, jstring password) {
    client_t *c = calloc(1, sizeof(client_t));
    c->uri = dup_string(env, uri);
    c->account = dup_string(env, account);
    c->password = dup_string(env, password);
    pthread_mutex_lock(&clients_lock);
    (*env)->SetLongField(env, thiz, client_field(env, thiz), (jlong)(intptr_t)c);
    pthread_mutex_unlock(&clients_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nConnect(
        JNIEnv *env, jobject thiz, jobject view, jobject surface, jboolean recordStream) {
    client_t *c = get_client(env, thiz);
    if (c == NULL || view == NULL) return;
    jclass viewCls = (*env)->GetObjectClass(env, view);
    jmethodID initSize = (*env)->GetMethodID(env, viewCls, "initSize", "(III)V");
    jmethodID setTimeText = (*env)->GetMethodID(env, viewCls, "setTimeText", "(J)V");
    jint h264 = (*env)->GetStaticIntField(env, viewCls,
                                          (*env)->GetStaticFieldID(env, viewCls, "CODEC_H264", "I"));
    char *answer = malloc(16384);
    int status = -1;
    while (!c->stop) {
        status = describe(c, answer, 16384);
        if (status == 200) break;
        sleep_ms(c, 500);
    }
    if (status == 200 && !c->stop) {
        int w = 0, h = 0;
        long long clock = 0, started = now_ms();
        char *dim = strstr(answer, "a=x-dimensions:");
        if (dim) sscanf(dim + 15, "%d,%d", &w, &h);
        char *range = strstr(answer, "a=range:clock=");
        if (range) clock = parse_clock(range + 14);
        while (!c->stop && !(*env)->ExceptionCheck(env)) {
            if (recordStream && describe(c, answer, 16384) == 200) {
                range = strstr(answer, "a=range:clock=");
                if (range) {
                    clock = parse_clock(range + 14);
                    started = now_ms();
                }
            }
            long long t = clock ? clock + (now_ms() - started) : now_ms();
            (*env)->CallVoidMethod(env, view, initSize, w, h, h264);
            (*env)->CallVoidMethod(env, view, setTimeText, (jlong)t);
            sleep_ms(c, 500);
        }
    }
    free(answer);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nStop(JNIEnv *env, jobject thiz, jboolean disconnect) {
    pthread_mutex_lock(&clients_lock);
    client_t *c = get_client(env, thiz);
    if (c) c->stop = 1;
    pthread_mutex_unlock(&clients_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nDestoryClient(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&clients_lock);
    client_t *c = get_client(env, thiz);
    (*env)->SetLongField(env, thiz, client_field(env, thiz), 0);
    pthread_mutex_unlock(&clients_lock);
    if (c == NULL) return;
    if (c->surface) (*env)->DeleteGlobalRef(env, c->surface);
    free(c->uri);
    free(c->account);
    free(c->password);
    free(c);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nativeSetPreviewSurface(
        JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&clients_lock);
    client_t *c = get_client(env, thiz);
    if (c) {
        if (c->surface) (*env)->DeleteGlobalRef(env, c->surface);
        c->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    }
    pthread_mutex_unlock(&clients_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nativeStartPreview(
        JNIEnv *env, jobject thiz, jboolean preview) {
    pthread_mutex_lock(&clients_lock);
    client_t *c = get_client(env, thiz);
    if (c) c->preview = preview ? 1 : 0;
    pthread_mutex_unlock(&clients_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nativaStopPreview(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&clients_lock);
    client_t *c = get_client(env, thiz);
    if (c) c->preview = 0;
    pthread_mutex_unlock(&clients_lock);
}

JNIEXPORT void JNICALL Java_com_jalsaria_utils_RTSPClient_nNeedRefreshSurface(
        JNIEnv *env, jobject thiz, jboolean isNeed) {}
