/*
 * Stand-in for the vendor's native library oposcalessdk, which can't be had.
 * Not the vendor's code: it does for ScalesSDK, LabelPrinter and PosPrinter
 * what their Java callers ask, over serial ports (socat pseudo-terminals in
 * tests), and no more. The Maven build compiles it with gcc into
 * target/native/liboposcalessdk.so.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---- helpers ---- */

static int open_port(const char *path, speed_t speed)
{
    int fd = open(path, O_RDWR | O_NOCTTY);
    struct termios t;
    if (fd >= 0 && tcgetattr(fd, &t) == 0) { /* a tty: raw */
        cfmakeraw(&t);
        if (speed)
            cfsetspeed(&t, speed);
        tcsetattr(fd, TCSANOW, &t);
    }
    return fd;
}

static int write_all(int fd, const void *buf, size_t len)
{
    const char *p = buf;
    while (len > 0) {
        ssize_t n = write(fd, p, len);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return 0;
        p += n;
        len -= n;
    }
    return 1;
}

/* reads a whole file; NULL when it can't be read */
static char *read_file(JNIEnv *env, jstring jname, long *size)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    FILE *f = fopen(name, "rb");
    char *data = NULL;
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (!f)
        return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc(*size + 1);
        if (data && fread(data, 1, *size, f) != (size_t)*size) {
            free(data);
            data = NULL;
        }
    }
    fclose(f);
    return data;
}

static jclass find_global_class(JNIEnv *env, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    jclass cls = (*env)->FindClass(env, path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!cls) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->NewGlobalRef(env, cls);
}

/* ---- the weighing module (ScalesSDK) ---- */

static pthread_mutex_t mod_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t mod_cond = PTHREAD_COND_INITIALIZER;
static int mod_fd = -1;
static volatile int mod_running;
static volatile int mod_deliver;
static pthread_t mod_thread;
static jclass module_class, factory_class;
static char *last_line;
static unsigned long line_count;

static void deliver(JNIEnv *env, jclass cls, const char *line)
{
    jmethodID m;
    jstring s;
    if (!cls)
        return;
    m = (*env)->GetStaticMethodID(env, cls, "OPO_OnOPOModule", "(Ljava/lang/String;)V");
    if (m) {
        s = (*env)->NewStringUTF(env, line);
        (*env)->CallStaticVoidMethod(env, cls, m, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->ExceptionClear(env);
}

static void *module_reader(void *arg)
{
    JNIEnv *env;
    char buf[1024], *nl;
    size_t len = 0, used;
    ssize_t n;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    while (mod_running) {
        struct pollfd p = { mod_fd, POLLIN, 0 };
        if (poll(&p, 1, 100) <= 0)
            continue;
        n = read(mod_fd, buf + len, sizeof(buf) - 1 - len);
        if (n <= 0) { /* the other end is gone: wait for it */
            usleep(100000);
            continue;
        }
        len += n;
        while ((nl = memchr(buf, '\n', len)) != NULL) {
            *nl = 0;
            pthread_mutex_lock(&mod_lock);
            free(last_line);
            last_line = strdup(buf);
            line_count++;
            pthread_cond_broadcast(&mod_cond);
            pthread_mutex_unlock(&mod_lock);
            if (mod_deliver) {
                deliver(env, module_class, buf);
                deliver(env, factory_class, buf);
            }
            used = nl - buf + 1;
            memmove(buf, nl + 1, len - used);
            len -= used;
        }
        if (len == sizeof(buf) - 1) /* a line too long: dropped */
            len = 0;
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static jint module_close(void)
{
    if (mod_fd < 0)
        return 0;
    mod_running = 0;
    pthread_join(mod_thread, NULL);
    close(mod_fd);
    mod_fd = -1;
    return 1;
}

static jint module_line(const char *line)
{
    return mod_fd >= 0 && write_all(mod_fd, line, strlen(line));
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_SetModuleCallBack(JNIEnv *env, jclass cls, jstring path)
{
    module_class = find_global_class(env, path);
    return module_class != NULL;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_SetFactoryCallBack(JNIEnv *env, jobject obj, jstring path)
{
    factory_class = find_global_class(env, path);
    return factory_class != NULL;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_SetAutoMode(JNIEnv *env, jclass cls)
{
    mod_deliver = 1;
    return 1;
}

JNIEXPORT void JNICALL Java_ValneVex_ScalesOS_ScalesSDK_ReadThread(JNIEnv *env, jclass cls, jboolean on)
{
    mod_deliver = on;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Open(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int fd;
    module_close();
    fd = open_port(path, 0);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (fd < 0)
        return 0;
    mod_fd = fd;
    mod_running = 1;
    if (pthread_create(&mod_thread, NULL, module_reader, NULL) != 0) {
        close(fd);
        mod_fd = -1;
        return 0;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Close(JNIEnv *env, jobject obj)
{
    return module_close();
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Zero(JNIEnv *env, jobject obj)
{
    return module_line("ZERO\n");
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_Tare(JNIEnv *env, jobject obj)
{
    return module_line("TARE\n");
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_ExitTare(JNIEnv *env, jobject obj)
{
    return module_line("EXITTARE\n");
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_PreTare(JNIEnv *env, jobject obj, jint w)
{
    char line[32];
    snprintf(line, sizeof(line), "PRETARE %d\n", (int)w);
    return module_line(line);
}

JNIEXPORT jstring JNICALL Java_ValneVex_ScalesOS_ScalesSDK_GetResult(JNIEnv *env, jobject obj)
{
    jstring s = NULL;
    pthread_mutex_lock(&mod_lock);
    if (last_line)
        s = (*env)->NewStringUTF(env, last_line);
    pthread_mutex_unlock(&mod_lock);
    return s;
}

JNIEXPORT jstring JNICALL Java_ValneVex_ScalesOS_ScalesSDK_OPOModuleSend(JNIEnv *env, jobject obj, jint module,
        jint cmd, jbyteArray data, jint len)
{
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes;
    char *line, *reply = NULL;
    unsigned long seen;
    struct timespec until;
    jstring s = NULL;
    int i, pos;
    if (len < n)
        n = len < 0 ? 0 : len;
    line = malloc(40 + 2 * n);
    pos = sprintf(line, "SEND %d %d ", (int)module, (int)cmd);
    if (n > 0) {
        bytes = (*env)->GetByteArrayElements(env, data, NULL);
        for (i = 0; i < n; i++)
            pos += sprintf(line + pos, "%02x", (unsigned char)bytes[i]);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    strcpy(line + pos, "\n");
    pthread_mutex_lock(&mod_lock);
    seen = line_count;
    pthread_mutex_unlock(&mod_lock);
    if (module_line(line)) {
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += 1;
        pthread_mutex_lock(&mod_lock);
        while (line_count == seen && pthread_cond_timedwait(&mod_cond, &mod_lock, &until) == 0)
            ;
        if (line_count != seen)
            reply = strdup(last_line);
        pthread_mutex_unlock(&mod_lock);
    }
    free(line);
    if (reply)
        s = (*env)->NewStringUTF(env, reply);
    free(reply);
    return s;
}

JNIEXPORT jint JNICALL Java_ValneVex_ScalesOS_ScalesSDK_DownloadProgramme(JNIEnv *env, jobject obj, jstring file)
{
    long size = 0, sent = 0, chunk;
    char *data;
    jmethodID progress = NULL;
    if (mod_fd < 0 || !(data = read_file(env, file, &size)))
        return -1;
    if (module_class)
        progress = (*env)->GetStaticMethodID(env, module_class, "OnDownLoadProcess", "(III)V");
    (*env)->ExceptionClear(env);
    while (sent < size) {
        chunk = size - sent < 256 ? size - sent : 256;
        if (!write_all(mod_fd, data + sent, chunk)) {
            free(data);
            return -1;
        }
        sent += chunk;
        if (progress)
            (*env)->CallStaticVoidMethod(env, module_class, progress, 0, (jint)sent, (jint)size);
        (*env)->ExceptionClear(env);
    }
    free(data);
    return 0;
}

/* ---- the label printer's serial port, and printer bytes ---- */

static int prn_fd = -1;

static speed_t baud_speed(int baud)
{
    switch (baud) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

/* waits up to ms for bytes from the printer and reads those that came */
static int prn_read(char *buf, int size, int ms)
{
    struct pollfd p = { prn_fd, POLLIN, 0 };
    int n;
    if (poll(&p, 1, ms) <= 0)
        return 0;
    n = read(prn_fd, buf, size);
    return n < 0 ? 0 : n;
}

JNIEXPORT jint JNICALL Java_ValneVex_Printer_LabelPrinter_opoOpen(JNIEnv *env, jobject obj, jstring jport, jint baud)
{
    const char *port = (*env)->GetStringUTFChars(env, jport, NULL);
    const char *path = port[0] ? port : getenv("OPO_PRINTER_PORT");
    int fd = path ? open_port(path, baud_speed(baud)) : -1;
    (*env)->ReleaseStringUTFChars(env, jport, port);
    if (fd < 0)
        return 0;
    if (prn_fd >= 0)
        close(prn_fd);
    prn_fd = fd;
    return 1;
}

JNIEXPORT void JNICALL Java_ValneVex_Printer_LabelPrinter_opoClose(JNIEnv *env, jobject obj)
{
    if (prn_fd >= 0)
        close(prn_fd);
    prn_fd = -1;
}

JNIEXPORT jint JNICALL Java_ValneVex_Printer_LabelPrinter_opoWriteData(JNIEnv *env, jobject obj, jbyteArray buf,
        jint timeoutMs)
{
    jsize n = (*env)->GetArrayLength(env, buf);
    jbyte *bytes;
    int ok;
    if (prn_fd < 0)
        return 0;
    bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    ok = write_all(prn_fd, bytes, n);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_ValneVex_Printer_LabelPrinter_opoReadData(JNIEnv *env, jobject obj, jint timeoutMs)
{
    char buf[4096];
    int n;
    jbyteArray out;
    if (prn_fd < 0)
        return NULL;
    n = prn_read(buf, sizeof(buf), timeoutMs);
    out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)buf);
    return out;
}

JNIEXPORT jint JNICALL Java_ValneVex_Printer_LabelPrinter_opoGetStatus(JNIEnv *env, jobject obj, jbyteArray reply)
{
    static const char request[] = { 0x10, 0x04, 0x01 };
    char answer[64];
    jbyte first;
    if (reply) {
        if ((*env)->GetArrayLength(env, reply) == 0)
            return -1;
        (*env)->GetByteArrayRegion(env, reply, 0, 1, &first);
        return (unsigned char)first;
    }
    if (prn_fd < 0 || !write_all(prn_fd, request, sizeof(request)) || prn_read(answer, sizeof(answer), 500) <= 0)
        return -1;
    return (unsigned char)answer[0];
}

/* ESC/POS raster image GS v 0: a bit set where the pixel is dark */
static jbyteArray argb_to_esc(JNIEnv *env, jintArray data, jint len, jint w, jint h)
{
    int row = (w + 7) / 8, x, y, i, a, grey;
    jint *px = (*env)->GetIntArrayElements(env, data, NULL);
    unsigned char *out = calloc(8 + row * h, 1);
    jbyteArray arr;
    out[0] = 0x1D; out[1] = 0x76; out[2] = 0x30; out[3] = 0x00;
    out[4] = row & 0xff; out[5] = (row >> 8) & 0xff;
    out[6] = h & 0xff; out[7] = (h >> 8) & 0xff;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            i = y * w + x;
            if (i >= len)
                break;
            a = (px[i] >> 24) & 0xff;
            grey = (((px[i] >> 16) & 0xff) + ((px[i] >> 8) & 0xff) + (px[i] & 0xff)) / 3;
            if (a >= 128 && grey < 128)
                out[8 + y * row + x / 8] |= 0x80 >> (x % 8);
        }
    }
    (*env)->ReleaseIntArrayElements(env, data, px, JNI_ABORT);
    arr = (*env)->NewByteArray(env, 8 + row * h);
    (*env)->SetByteArrayRegion(env, arr, 0, 8 + row * h, (jbyte *)out);
    free(out);
    return arr;
}

JNIEXPORT jbyteArray JNICALL Java_ValneVex_Printer_LabelPrinter_opoBmpARGBToESC(JNIEnv *env, jobject obj,
        jintArray data, jint len, jint w, jint h)
{
    return argb_to_esc(env, data, len, w, h);
}

JNIEXPORT jbyteArray JNICALL Java_ValneVex_Printer_PosPrinter_opoBmpARGBToESC(JNIEnv *env, jobject obj,
        jintArray data, jint len, jint w, jint h)
{
    return argb_to_esc(env, data, len, w, h);
}

/* sends the file through the printer's own WriteData, so USB and serial alike */
JNIEXPORT jint JNICALL Java_ValneVex_Printer_LabelPrinter_opoUpLoadProgram(JNIEnv *env, jobject obj, jint machine,
        jstring file, jobject listener)
{
    long size = 0, sent = 0, chunk;
    char *data = read_file(env, file, &size);
    jclass usb = (*env)->FindClass(env, "ValneVex/USBInterface");
    jmethodID write = (*env)->GetMethodID(env, usb, "WriteData", "([BI)Z");
    jmethodID progress = (*env)->GetMethodID(env, usb, "onUploadProgramme", "(Ljava/lang/Object;II)V");
    jbyteArray arr;
    jboolean ok;
    if (!data)
        return -1;
    while (sent < size) {
        chunk = size - sent < 1024 ? size - sent : 1024;
        arr = (*env)->NewByteArray(env, chunk);
        (*env)->SetByteArrayRegion(env, arr, 0, chunk, (jbyte *)data + sent);
        ok = (*env)->CallBooleanMethod(env, obj, write, arr, 5000);
        (*env)->DeleteLocalRef(env, arr);
        if (!ok || (*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            free(data);
            return -1;
        }
        sent += chunk;
        (*env)->CallVoidMethod(env, obj, progress, listener, (jint)sent, (jint)size);
    }
    free(data);
    return 0;
}
