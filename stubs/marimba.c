/*
 * Stand-in for the product's native libraries "marimba" and "mrmdial" (built
 * from this one source, mrmdial with -DMRMDIAL), which bind the desktop
 * classes of marimba.desktop to hosts these machines lack: the Windows shell,
 * DDE and RAS dial-up, and the Solaris and HP-UX desktop. It does the host's
 * part plainly on Linux, in the folder marimba-desktop under $TMPDIR (or /tmp):
 *
 *   props/NAME              the Solaris/HP-UX property store, one file a property
 *   Start Menu/GROUP/NAME   a menu shortcut: its program and args, then its icon
 *   Desktop/NAME            a shortcut, the same
 *   urls                    each URL that showURL was given, one a line
 *
 * The files, a folder's removal, a socket's linger and MD5 are real. Task
 * icons, the clipboard, DDE services and the dial-up phone book are kept in
 * this process: the root "/" is its one fixed drive, and a configured dial-up
 * server connects at once.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <utime.h>

#define J(type, cls, name) JNIEXPORT type JNICALL Java_marimba_desktop_##cls##_##name
#define N 4096

/* a Java string in buf, as modified UTF-8; NULL for null */
static char *cs(JNIEnv *env, jstring s, char *buf)
{
    if (s == NULL)
        return NULL;
    (*env)->GetStringUTFRegion(env, s, 0, (*env)->GetStringLength(env, s), buf);
    buf[(*env)->GetStringUTFLength(env, s)] = 0;
    return buf;
}

#ifndef MRMDIAL

/* the stand-in's file sub/a/b (a and b may be NULL); its folders are made */
static char *place(char *buf, const char *sub, const char *a, const char *b)
{
    const char *tmp = getenv("TMPDIR");
    char *p;

    snprintf(buf, N, "%s/marimba-desktop/%s%s%s%s%s", (tmp && *tmp) ? tmp : "/tmp", sub,
             a ? "/" : "", a ? a : "", b ? "/" : "", b ? b : "");
    for (p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(buf, 0777);
            *p = '/';
        }
    }
    return buf;
}

static jboolean writeFile(const char *path, const char *mode, const char *s)
{
    FILE *f = fopen(path, mode);

    if (f == NULL)
        return JNI_FALSE;
    fprintf(f, "%s\n", s);
    return fclose(f) == 0;
}

static jboolean showURL(JNIEnv *env, jstring url)
{
    char b[N], u[N];

    return writeFile(place(b, "urls", NULL, NULL), "a", cs(env, url, u));
}

/* FileSystem */

static void fail(JNIEnv *env, int err)
{
    if (err)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(err));
}

J(void, FileSystem, unlink)(JNIEnv *env, jclass c, jstring path)
{
    char p[N];

    fail(env, unlink(cs(env, path, p)) ? errno : 0);
}

J(void, FileSystem, rmdir)(JNIEnv *env, jclass c, jstring path)
{
    char p[N];

    fail(env, rmdir(cs(env, path, p)) ? errno : 0);
}

J(jboolean, FileSystem, setReadonly0)(JNIEnv *env, jclass c, jstring path, jboolean readonly)
{
    char p[N];
    struct stat st;

    if (stat(cs(env, path, p), &st))
        return JNI_FALSE;
    return chmod(p, readonly ? (st.st_mode & ~0222) : (st.st_mode | 0200)) == 0;
}

J(jboolean, FileSystem, touchNative)(JNIEnv *env, jclass c, jstring path)
{
    char p[N];

    return utime(cs(env, path, p), NULL) == 0;
}

J(jboolean, FileSystem, setSocketLinger_1n)(JNIEnv *env, jclass c, jobject sock, jint timeout)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sock), "setSoLinger", "(ZI)V");

    (*env)->CallVoidMethod(env, sock, m, timeout >= 0, timeout);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* MD5Add: the MD5 update step (RFC 1321) over the caller's context */

typedef struct {
    unsigned int state[4];
    unsigned int count[2];
    unsigned char buffer[64];
} MD5Context;

static void md5block(unsigned int state[4], const unsigned char *in)
{
    static const int shift[16] = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    unsigned int a = state[0], b = state[1], c = state[2], d = state[3], x[16], f, t;
    int i, g;

    for (i = 0; i < 16; i++)
        x[i] = in[4*i] | (in[4*i + 1] << 8) | (in[4*i + 2] << 16) | ((unsigned int) in[4*i + 3] << 24);
    for (i = 0; i < 64; i++) {
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5*i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3*i + 5) % 16;
        } else {
            f = c ^ (b | ~d);
            g = (7*i) % 16;
        }
        t = a + f + x[g] + (unsigned int) (fabs(sin(i + 1)) * 4294967296.0);
        a = d;
        d = c;
        c = b;
        b += (t << shift[(i / 16) * 4 + i % 4]) | (t >> (32 - shift[(i / 16) * 4 + i % 4]));
    }
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
}

static jboolean md5add(JNIEnv *env, jbyteArray input, jint len, jintArray context)
{
    MD5Context *ctx = (MD5Context *) (*env)->GetIntArrayElements(env, context, NULL);
    unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, input, NULL);
    unsigned int index = (ctx->count[0] >> 3) & 63, part = 64 - index, i = 0;

    if ((ctx->count[0] += (unsigned int) len << 3) < ((unsigned int) len << 3))
        ctx->count[1]++;
    ctx->count[1] += (unsigned int) len >> 29;
    if ((unsigned int) len >= part) {
        memcpy(&ctx->buffer[index], in, part);
        md5block(ctx->state, ctx->buffer);
        for (i = part; i + 63 < (unsigned int) len; i += 64)
            md5block(ctx->state, &in[i]);
        index = 0;
    }
    memcpy(&ctx->buffer[index], &in[i], len - i);
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *) in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, context, (jint *) ctx, 0);
    return JNI_TRUE;
}

/* SolarisDesktop and HPUXDesktop: the property store and the browser */

static jstring getProperty(JNIEnv *env, jstring name)
{
    char b[N], n[N];
    FILE *f = fopen(place(b, "props", cs(env, name, n), NULL), "r");

    if (f == NULL || fgets(b, N, f) == NULL) {
        if (f)
            fclose(f);
        return NULL;
    }
    fclose(f);
    b[strcspn(b, "\n")] = 0;
    return (*env)->NewStringUTF(env, b);
}

static jboolean setProperty(JNIEnv *env, jstring name, jstring value)
{
    char b[N], n[N], v[N];

    return writeFile(place(b, "props", cs(env, name, n), NULL), "w", cs(env, value, v));
}

static jboolean deleteProperty(JNIEnv *env, jstring name)
{
    char b[N], n[N];

    return unlink(place(b, "props", cs(env, name, n), NULL)) == 0;
}

#define UNIX(cls) \
J(jboolean, cls, initProps_1n)(JNIEnv *env, jobject self) { return JNI_TRUE; } \
J(void, cls, runProps)(JNIEnv *env, jobject self) {} \
J(jstring, cls, getProperty_1n)(JNIEnv *env, jobject self, jstring name) { return getProperty(env, name); } \
J(jboolean, cls, setProperty_1n)(JNIEnv *env, jobject self, jstring name, jstring value) { return setProperty(env, name, value); } \
J(jboolean, cls, deleteProperty_1n)(JNIEnv *env, jobject self, jstring name) { return deleteProperty(env, name); } \
J(jboolean, cls, showURL_1n)(JNIEnv *env, jobject self, jstring url) { return showURL(env, url); } \
J(jboolean, cls, MD5Add)(JNIEnv *env, jobject self, jbyteArray in, jint len, jintArray ctx) { return md5add(env, in, len, ctx); }

UNIX(SolarisDesktop)
UNIX(HPUXDesktop)

/* WindowsDesktop */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

static int icons[10], nicons;            /* task icon ids */
static char *clip;                       /* clipboard text */
static int clipChanges, listening;       /* for the message loop */
static char services[16][256];           /* registered DDE services */
typedef struct Message { struct Message *next; char *service, *request; } Message;
static Message *messages;                /* DDE messages for the MDDE thread */

J(jboolean, WindowsDesktop, loadRas)(JNIEnv *env, jclass c) { return JNI_TRUE; }
J(jboolean, WindowsDesktop, MD5Add)(JNIEnv *env, jobject self, jbyteArray in, jint len, jintArray ctx) { return md5add(env, in, len, ctx); }
J(jboolean, WindowsDesktop, showURL_1n)(JNIEnv *env, jobject self, jstring url) { return showURL(env, url); }
J(jboolean, WindowsDesktop, isExplorerShell)(JNIEnv *env, jobject self) { return JNI_TRUE; }
J(jboolean, WindowsDesktop, showWindow_1n)(JNIEnv *env, jobject self, jstring name) { return JNI_TRUE; }
J(jboolean, WindowsDesktop, isIconic_1n)(JNIEnv *env, jobject self, jstring name) { return JNI_FALSE; }
J(jint, WindowsDesktop, getNumberOfDrives)(JNIEnv *env, jobject self) { return 1; }

J(jboolean, WindowsDesktop, hide_1n)(JNIEnv *env, jobject self, jstring name)
{
    char p[N];

    return access(cs(env, name, p), F_OK) == 0;
}

J(jstring, WindowsDesktop, getDriveAt)(JNIEnv *env, jobject self, jint i)
{
    return i == 0 ? (*env)->NewStringUTF(env, "/") : NULL;
}

J(jint, WindowsDesktop, getDriveType_1n)(JNIEnv *env, jobject self, jstring drive)
{
    char d[N];

    return strcmp(cs(env, drive, d), "/") == 0 ? 4 : 0;
}

/* task icons */

static int findIcon(int id)
{
    int i;

    for (i = 0; i < nicons && icons[i] != id; i++)
        ;
    return i < nicons ? i : -1;
}

J(jboolean, WindowsDesktop, addIcon)(JNIEnv *env, jobject self, jint id, jstring tip, jstring hilite, jstring icon)
{
    if (findIcon(id) >= 0 || nicons == 10)
        return JNI_FALSE;
    icons[nicons++] = id;
    return JNI_TRUE;
}

J(jboolean, WindowsDesktop, changeIcon)(JNIEnv *env, jobject self, jint id, jstring tip, jstring icon)
{
    return findIcon(id) >= 0;
}

J(jboolean, WindowsDesktop, deleteIcon)(JNIEnv *env, jobject self, jint id)
{
    int i = findIcon(id);

    if (i < 0)
        return JNI_FALSE;
    icons[i] = icons[--nicons];
    return JNI_TRUE;
}

/* the message window: it reports each clipboard change, the first on joining the chain */

J(jint, WindowsDesktop, createNotifyHandler)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    listening = 1;
    clipChanges = 1;
    pthread_mutex_unlock(&lock);
    return 1;
}

J(void, WindowsDesktop, processMessages)(JNIEnv *env, jobject self)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "handleClipboardChanged", "()V");

    pthread_mutex_lock(&lock);
    while (listening) {
        if (clipChanges == 0) {
            pthread_cond_wait(&changed, &lock);
            continue;
        }
        clipChanges--;
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, self, m);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
}

J(void, WindowsDesktop, deleteNotifyHandler)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    listening = 0;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

J(void, WindowsDesktop, setClipboardText_1n)(JNIEnv *env, jobject self, jstring s)
{
    char b[N];

    pthread_mutex_lock(&lock);
    free(clip);
    clip = strdup(cs(env, s, b));
    clipChanges++;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

J(jbyteArray, WindowsDesktop, getClipboardText_1n)(JNIEnv *env, jobject self)
{
    jbyteArray a = NULL;

    pthread_mutex_lock(&lock);
    if (clip) {
        a = (*env)->NewByteArray(env, strlen(clip));
        (*env)->SetByteArrayRegion(env, a, 0, strlen(clip), (jbyte *) clip);
    }
    pthread_mutex_unlock(&lock);
    return a;
}

/* DDE: a message to a registered service reaches ddeInvoke on the MDDE thread */

static int findService(const char *name)
{
    int i;

    for (i = 0; i < 16 && strcmp(services[i], name); i++)
        ;
    return i < 16 ? i : -1;
}

J(void, WindowsDesktop, initMDDE)(JNIEnv *env, jobject self) {}

J(void, WindowsDesktop, runMDDE)(JNIEnv *env, jobject self)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "ddeInvoke", "(Ljava/lang/String;Ljava/lang/String;)V");
    Message *msg;

    for (;;) {
        pthread_mutex_lock(&lock);
        while (messages == NULL)
            pthread_cond_wait(&changed, &lock);
        msg = messages;
        messages = msg->next;
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, self, m, (*env)->NewStringUTF(env, msg->service), (*env)->NewStringUTF(env, msg->request));
        (*env)->ExceptionClear(env);
        free(msg->service);
        free(msg->request);
        free(msg);
    }
}

J(jboolean, WindowsDesktop, registerDDEService)(JNIEnv *env, jobject self, jstring service, jstring topic)
{
    char s[N];
    int i;

    pthread_mutex_lock(&lock);
    if ((i = findService(cs(env, service, s))) < 0 && (i = findService("")) >= 0)
        snprintf(services[i], 256, "%s", s);
    pthread_mutex_unlock(&lock);
    return i >= 0;
}

J(jboolean, WindowsDesktop, unRegisterDDEService)(JNIEnv *env, jobject self, jstring service)
{
    char s[N];
    int i;

    pthread_mutex_lock(&lock);
    if ((i = findService(cs(env, service, s))) >= 0)
        services[i][0] = 0;
    pthread_mutex_unlock(&lock);
    return i >= 0;
}

J(jboolean, WindowsDesktop, sendDDEMessage)(JNIEnv *env, jobject self, jstring service, jstring topic, jstring request)
{
    char s[N], r[N];
    Message *msg, **last;
    int i;

    pthread_mutex_lock(&lock);
    if ((i = findService(cs(env, service, s))) >= 0) {
        msg = malloc(sizeof(Message));
        msg->next = NULL;
        msg->service = strdup(s);
        msg->request = strdup(cs(env, request, r));
        for (last = &messages; *last; last = &(*last)->next)
            ;
        *last = msg;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    return i >= 0;
}

/* shortcuts: one file a shortcut */

static jboolean shortcut(JNIEnv *env, const char *path, jstring program, jstring args, jstring icon)
{
    char p[N], a[N], i[N];
    FILE *f = fopen(path, "w");

    if (f == NULL)
        return JNI_FALSE;
    fprintf(f, "%s %s\n%s\n", cs(env, program, p), args ? cs(env, args, a) : "", icon ? cs(env, icon, i) : "");
    return fclose(f) == 0;
}

J(jboolean, WindowsDesktop, addMenuShortcut_1n)(JNIEnv *env, jobject self, jstring program, jstring group, jstring name, jstring args, jstring icon)
{
    char b[N], g[N], n[N];

    return shortcut(env, place(b, "Start Menu", cs(env, group, g), cs(env, name, n)), program, args, icon);
}

J(jboolean, WindowsDesktop, addShortcut_1n)(JNIEnv *env, jobject self, jstring program, jstring name, jstring args, jstring icon)
{
    char b[N], n[N];

    return shortcut(env, place(b, "Desktop", cs(env, name, n), NULL), program, args, icon);
}

J(jboolean, WindowsDesktop, removeMenuShortcut_1n)(JNIEnv *env, jobject self, jstring group, jstring name)
{
    char b[N], g[N], n[N];

    return unlink(place(b, "Start Menu", cs(env, group, g), cs(env, name, n))) == 0;
}

J(jboolean, WindowsDesktop, clearMenuShortcuts_1n)(JNIEnv *env, jobject self, jstring group)
{
    char b[N], f[2*N], g[N];
    DIR *d = opendir(place(b, "Start Menu", cs(env, group, g), NULL));
    struct dirent *e;

    while (d && (e = readdir(d)) != NULL) {
        snprintf(f, sizeof f, "%s/%s", b, e->d_name);
        unlink(f);
    }
    if (d)
        closedir(d);
    return rmdir(b) == 0;
}

#else

/* mrmdial: the dial-up phone book, and the one connection */

static struct { char name[256], user[256], password[256]; } book[16];
static int nbook, connected = -1;

static int findServer(JNIEnv *env, jstring server)
{
    char s[N];
    int i;

    if (server == NULL)
        return -1;
    cs(env, server, s);
    for (i = 0; i < nbook && strcmp(book[i].name, s); i++)
        ;
    return i < nbook ? i : -1;
}

static jstring answer(JNIEnv *env, const char *s)
{
    return s && *s ? (*env)->NewStringUTF(env, s) : NULL;
}

J(jboolean, WindowsDialupThread, configureServer)(JNIEnv *env, jclass c, jstring server)
{
    char s[N];

    if (findServer(env, server) < 0 && nbook < 16)
        snprintf(book[nbook++].name, 256, "%s", cs(env, server, s));
    return findServer(env, server) >= 0;
}

J(jboolean, WindowsDialupThread, configureUser)(JNIEnv *env, jclass c, jstring server, jstring user, jstring password)
{
    char u[N], p[N];
    int i = findServer(env, server);

    if (i < 0)
        return JNI_FALSE;
    snprintf(book[i].user, 256, "%s", user ? cs(env, user, u) : "");
    snprintf(book[i].password, 256, "%s", password ? cs(env, password, p) : "");
    return JNI_TRUE;
}

J(jint, WindowsDialupThread, getNumberOfServers)(JNIEnv *env, jclass c) { return nbook; }

J(jstring, WindowsDialupThread, getServerFromIndex)(JNIEnv *env, jclass c, jint i)
{
    return i >= 0 && i < nbook ? answer(env, book[i].name) : NULL;
}

J(jstring, WindowsDialupThread, getDialupUser)(JNIEnv *env, jclass c, jstring server)
{
    int i = findServer(env, server);

    return i < 0 ? NULL : answer(env, book[i].user);
}

J(jstring, WindowsDialupThread, getDialupPassword)(JNIEnv *env, jclass c, jstring server)
{
    int i = findServer(env, server);

    return i < 0 ? NULL : answer(env, book[i].password);
}

/* the phone book keeps no numbers */
J(jstring, WindowsDialupThread, getDialupPhoneNumber)(JNIEnv *env, jclass c, jstring server) { return NULL; }

/* Desktop.DIALUP_OK, _NO_USERNAME, _NO_PASSWORD or _SERVER_UNKNOWN */
J(jint, WindowsDialupThread, verifyServerConfig_1n)(JNIEnv *env, jclass c, jstring server)
{
    int i = findServer(env, server);

    return i < 0 ? 3 : !*book[i].user ? 1 : !*book[i].password ? 2 : 0;
}

J(jboolean, WindowsDialupThread, connectToServer)(JNIEnv *env, jobject self, jstring server)
{
    int i = findServer(env, server);

    if (i >= 0)
        connected = i;
    return i >= 0;
}

J(jboolean, WindowsDialupThread, IsConnected)(JNIEnv *env, jobject self, jstring server)
{
    return connected >= 0 && (server == NULL || findServer(env, server) == connected);
}

J(jint, WindowsDialupThread, getDialupStatus)(JNIEnv *env, jclass c) { return connected >= 0 ? 5 : 0; }

J(jboolean, WindowsDialupThread, disconnectFromServer)(JNIEnv *env, jobject self)
{
    connected = -1;
    return JNI_TRUE;
}

#endif
