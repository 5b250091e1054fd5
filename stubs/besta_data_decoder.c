/*
 * Stand-in for the maker's native decoder behind com.dravoro.content.data.decoder.BestaDataDecoder
 * (libbesta-data-decoder.so), which can't be had. Plain: files and streams carry no encryption,
 * and it decodes no one's format. Written from its Java caller, it does the real work on real files.
 *
 * - A handle (from nativeInit with a non-empty key) holds one open file or one open stream.
 * - A stream starts with this stand-in's own header: the 4 bytes "BDDS". Its data is units of
 *   512 bytes, which streamDecode copies unchanged.
 */
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_HANDLES 64
#define STREAM_UNIT 512
#define BDD_ERROR_INVALID_STREAM_HEADER (-8000)
#define BDD_ERROR_NOT_OPEND (-8001)
#define BDD_ERROR_NEED_MORE_DATA (-8002)
#define BDD_ERROR_BUFFER_NOT_ENOUGH (-8003)
#define BDD_ERROR_INVALID_ARG (-8004)

static const char STREAM_HEADER[4] = {'B', 'D', 'D', 'S'};

typedef struct {
    int used;
    int fd;        /* the open file, or -1 */
    int streaming; /* a stream is open */
} Slot;

static Slot slots[MAX_HANDLES];

static Slot *slot_of(jint handle)
{
    if (handle < 1 || handle > MAX_HANDLES || !slots[handle - 1].used)
        return NULL;
    return &slots[handle - 1];
}

static Slot *open_file(jint handle)
{
    Slot *s = slot_of(handle);
    return s != NULL && s->fd >= 0 ? s : NULL;
}

static void close_slot(Slot *s)
{
    if (s->fd >= 0)
        close(s->fd);
    s->fd = -1;
    s->streaming = 0;
}

#define JNI_NAME(name) Java_com_dravoro_content_data_decoder_BestaDataDecoder_##name

JNIEXPORT jint JNICALL JNI_NAME(nativeInit)(JNIEnv *env, jobject self, jstring key)
{
    if (key == NULL || (*env)->GetStringLength(env, key) == 0)
        return 0;
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!slots[i].used) {
            slots[i].used = 1;
            slots[i].fd = -1;
            slots[i].streaming = 0;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeDeinit)(JNIEnv *env, jobject self, jint handle)
{
    Slot *s = slot_of(handle);
    if (s == NULL)
        return JNI_FALSE;
    close_slot(s);
    s->used = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeOpen)(JNIEnv *env, jobject self, jint handle, jstring path)
{
    Slot *s = slot_of(handle);
    if (s == NULL || path == NULL)
        return JNI_FALSE;
    close_slot(s);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR);
    if (fd < 0)
        fd = open(p, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    struct stat st;
    if (fd >= 0 && (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode))) {
        close(fd);
        fd = -1;
    }
    s->fd = fd;
    return fd >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeClose)(JNIEnv *env, jobject self, jint handle)
{
    Slot *s = slot_of(handle);
    if (s == NULL || (s->fd < 0 && !s->streaming))
        return JNI_FALSE;
    close_slot(s);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL JNI_NAME(nativeGetSize64)(JNIEnv *env, jobject self, jint handle)
{
    Slot *s = open_file(handle);
    struct stat st;
    if (s == NULL || fstat(s->fd, &st) != 0)
        return -1;
    return st.st_size;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeGetSize)(JNIEnv *env, jobject self, jint handle)
{
    return (jint)JNI_NAME(nativeGetSize64)(env, self, handle);
}

JNIEXPORT jlong JNICALL JNI_NAME(nativeGetPointer64)(JNIEnv *env, jobject self, jint handle)
{
    Slot *s = open_file(handle);
    return s == NULL ? -1 : lseek(s->fd, 0, SEEK_CUR);
}

JNIEXPORT jint JNICALL JNI_NAME(nativeGetPointer)(JNIEnv *env, jobject self, jint handle)
{
    return (jint)JNI_NAME(nativeGetPointer64)(env, self, handle);
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeSetPointer64)(JNIEnv *env, jobject self, jint handle,
        jlong position, jint reference)
{
    Slot *s = open_file(handle);
    if (s == NULL || reference < 0 || reference > 2)
        return JNI_FALSE;
    /* The Java constants SEEK_SET, SEEK_CUR and SEEK_END are 0, 1 and 2, as in C. */
    return lseek(s->fd, (off_t)position, (int)reference) >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeSetPointer)(JNIEnv *env, jobject self, jint handle,
        jint position, jint reference)
{
    return JNI_NAME(nativeSetPointer64)(env, self, handle, position, reference);
}

/* Reads (or writes) exactly size bytes at the pointer, from (or into) the buffer's start. */
static jboolean transfer(JNIEnv *env, jint handle, jbyteArray buffer, jint size, int writing)
{
    Slot *s = open_file(handle);
    if (s == NULL || buffer == NULL || size < 0 || size > (*env)->GetArrayLength(env, buffer))
        return JNI_FALSE;
    off_t pos = lseek(s->fd, 0, SEEK_CUR);
    struct stat st;
    if (!writing && (pos < 0 || fstat(s->fd, &st) != 0 || st.st_size - pos < size))
        return JNI_FALSE;
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t done = 0;
    while (done < size) {
        ssize_t n = writing ? write(s->fd, data + done, size - done) : read(s->fd, data + done, size - done);
        if (n <= 0)
            break;
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, data, writing ? JNI_ABORT : 0);
    return done == size ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeGet)(JNIEnv *env, jobject self, jint handle,
        jbyteArray buffer, jint size)
{
    return transfer(env, handle, buffer, size, 0);
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeSet)(JNIEnv *env, jobject self, jint handle,
        jbyteArray buffer, jint size)
{
    return transfer(env, handle, buffer, size, 1);
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeVerify)(JNIEnv *env, jobject self, jint handle, jstring path)
{
    if (slot_of(handle) == NULL || path == NULL)
        return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    struct stat st;
    if (fd < 0)
        return JNI_FALSE;
    int ok = fstat(fd, &st) == 0 && S_ISREG(st.st_mode);
    off_t total = 0;
    char chunk[8192];
    ssize_t n;
    while (ok && (n = read(fd, chunk, sizeof chunk)) > 0)
        total += n;
    close(fd);
    return ok && n == 0 && total == st.st_size ? JNI_TRUE : JNI_FALSE;
}

static int compare_names(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

JNIEXPORT jobjectArray JNICALL JNI_NAME(nativeListFile)(JNIEnv *env, jobject self, jint handle,
        jstring path, jstring pattern)
{
    if (slot_of(handle) == NULL || path == NULL)
        return NULL;
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    const char *end = pattern == NULL ? "" : (*env)->GetStringUTFChars(env, pattern, NULL);
    size_t end_len = strlen(end);
    DIR *d = opendir(dir);
    char **names = NULL;
    size_t count = 0;
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        size_t len = strlen(e->d_name);
        if (len < end_len || strcmp(e->d_name + len - end_len, end) != 0)
            continue;
        char *full = malloc(strlen(dir) + len + 2);
        sprintf(full, "%s/%s", dir, e->d_name);
        struct stat st;
        int regular = stat(full, &st) == 0 && S_ISREG(st.st_mode);
        free(full);
        if (regular) {
            names = realloc(names, (count + 1) * sizeof *names);
            names[count++] = strdup(e->d_name);
        }
    }
    jobjectArray result = NULL;
    if (d != NULL) {
        closedir(d);
        qsort(names, count, sizeof *names, compare_names);
        result = (*env)->NewObjectArray(env, (jsize)count,
                (*env)->FindClass(env, "java/lang/String"), NULL);
        for (size_t i = 0; i < count; i++)
            (*env)->SetObjectArrayElement(env, result, (jsize)i, (*env)->NewStringUTF(env, names[i]));
    }
    for (size_t i = 0; i < count; i++)
        free(names[i]);
    free(names);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    if (pattern != NULL)
        (*env)->ReleaseStringUTFChars(env, pattern, end);
    return result;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeStreamOpen)(JNIEnv *env, jobject self, jint handle,
        jstring url, jbyteArray buffer, jint offset, jint size)
{
    Slot *s = slot_of(handle);
    if (s == NULL || buffer == NULL || offset < 0 || size < 0
            || offset + size > (*env)->GetArrayLength(env, buffer))
        return BDD_ERROR_INVALID_ARG;
    if (size < (jint)sizeof STREAM_HEADER)
        return BDD_ERROR_NEED_MORE_DATA;
    jbyte head[sizeof STREAM_HEADER];
    (*env)->GetByteArrayRegion(env, buffer, offset, sizeof head, head);
    if (memcmp(head, STREAM_HEADER, sizeof head) != 0)
        return BDD_ERROR_INVALID_STREAM_HEADER;
    close_slot(s);
    s->streaming = 1;
    return sizeof STREAM_HEADER;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeStreamDecode)(JNIEnv *env, jobject self, jint handle,
        jbyteArray dest, jint dest_offset, jint dest_length,
        jbyteArray src, jint src_offset, jint src_length)
{
    Slot *s = slot_of(handle);
    if (s == NULL || !s->streaming)
        return BDD_ERROR_NOT_OPEND;
    if (dest == NULL || src == NULL || dest_offset < 0 || dest_length < 0 || src_offset < 0
            || src_length < 0 || dest_offset + dest_length > (*env)->GetArrayLength(env, dest)
            || src_offset + src_length > (*env)->GetArrayLength(env, src))
        return BDD_ERROR_INVALID_ARG;
    jint units = src_length / STREAM_UNIT;
    if (units > dest_length / STREAM_UNIT)
        units = dest_length / STREAM_UNIT;
    if (units == 0)
        return BDD_ERROR_BUFFER_NOT_ENOUGH;
    jint bytes = units * STREAM_UNIT;
    jbyte *data = malloc(bytes);
    (*env)->GetByteArrayRegion(env, src, src_offset, bytes, data);
    (*env)->SetByteArrayRegion(env, dest, dest_offset, bytes, data);
    free(data);
    return bytes;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeGetInfo)(JNIEnv *env, jobject self, jint handle,
        jstring path, jbyteArray buffer, jint length)
{
    if (slot_of(handle) == NULL || path == NULL || buffer == NULL || length < 8
            || (*env)->GetArrayLength(env, buffer) < 8)
        return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = stat(p, &st) == 0 && access(p, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok)
        return JNI_FALSE;
    jbyte size[8];
    for (int i = 0; i < 8; i++)
        size[i] = (jbyte)(((uint64_t)st.st_size >> (8 * i)) & 0xff);
    (*env)->SetByteArrayRegion(env, buffer, 0, 8, size);
    return JNI_TRUE;
}
