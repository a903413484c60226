/*
 * Stand-in for the identifi scanner device and its native library (libidentifi-lib.so).
 * The real device and library can't be had here; this file is written from scanner.java's calls
 * alone and answers each native method through scanner's private on* methods, as the device does.
 *
 * The attached device is the folder named by the environment variable IDENTIFI_DEVICE: no such
 * folder, no device. The finger on the sensor is finger.raw in it (grey bytes), the eyes in front
 * of the iris camera iris.raw (the right eye's image, then the left eye's, as scanner pairs them).
 * The "WSQ" image answered here is the saved grey bytes as they are: they are not WSQ encoded.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>
#include <math.h>

#define ROLL_STEPS 4

static JavaVM *jvm;
static int fpPower, irisPower, powerOffModeSeconds, captures;
static jbyteArray *saved;
static int savedCount;

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (id == NULL) return;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, id, args);
    va_end(args);
}

static const char *device(void)
{
    struct stat st;
    const char *dir = getenv("IDENTIFI_DEVICE");
    return (dir != NULL && stat(dir, &st) == 0 && S_ISDIR(st.st_mode)) ? dir : NULL;
}

/* Reads a file of the device folder into a new Java byte array, or NULL when there is none. */
static jbyteArray readImage(JNIEnv *env, const char *name)
{
    char path[4096];
    const char *dir = device();
    FILE *f;
    long len;
    char *buf;
    jbyteArray array = NULL;
    if (dir == NULL) return NULL;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if ((f = fopen(path, "rb")) == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    rewind(f);
    buf = malloc(len > 0 ? len : 1);
    if (len > 0 && fread(buf, 1, len, f) == (size_t) len) {
        array = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, array, 0, len, (jbyte *) buf);
    }
    free(buf);
    fclose(f);
    return array;
}

/* Standard deviation of the grey values, a measure of contrast. */
static double contrast(const unsigned char *p, long n)
{
    double sum = 0, sq = 0;
    long i;
    if (n <= 0) return 0;
    for (i = 0; i < n; i++) { sum += p[i]; sq += (double) p[i] * p[i]; }
    sum /= n;
    sq = sq / n - sum * sum;
    return sq > 0 ? sqrt(sq) : 0;
}

static int percent(double v) { return v >= 100 ? 100 : (int) v; }

/* Width of a finger frame, for the frame sizes scanner.toImage knows; 0 for any other. */
static int widthOf(jsize len)
{
    static const int sizes[][2] = { {200, 250}, {400, 375}, {400, 500}, {800, 500},
                                    {800, 750}, {1600, 1000}, {1600, 1500} };
    size_t i;
    for (i = 0; i < sizeof sizes / sizeof sizes[0]; i++)
        if (len == sizes[i][0] * sizes[i][1]) return sizes[i][0];
    return 0;
}

static jint save(JNIEnv *env, jbyteArray image)
{
    saved = realloc(saved, (savedCount + 1) * sizeof *saved);
    saved[savedCount] = (*env)->NewGlobalRef(env, image);
    return savedCount++;
}

static jbyteArray savedAt(jint index)
{
    return (index >= 0 && index < savedCount) ? saved[index] : NULL;
}

static void forgetSaved(JNIEnv *env)
{
    int i;
    for (i = 0; i < savedCount; i++) (*env)->DeleteGlobalRef(env, saved[i]);
    savedCount = 0;
}

/* Reads the finger on the sensor and reports the capture status; NULL when there is none. */
static jbyteArray fingerFrame(JNIEnv *env, jobject thiz)
{
    jbyteArray image = readImage(env, "finger.raw");
    call(env, thiz, "onFpCaptureStatus", "(I)V", image != NULL);
    if (image != NULL) captures++;
    return image;
}

static void captureFinger(JNIEnv *env, jobject thiz)
{
    jbyteArray image = fingerFrame(env, thiz);
    if (image == NULL) return;
    call(env, thiz, "onStreaming", "([B)V", image);
    call(env, thiz, "onLastFrame", "([BI)V", image, save(env, image));
}

static void *connection(void *ref)
{
    JNIEnv *env;
    sleep(1);   /* the device comes up after ConnectN has returned */
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK) return NULL;
    call(env, (jobject) ref, "onConnection", "()V");
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->DeleteGlobalRef(env, (jobject) ref);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_NativeInit(JNIEnv *env, jobject thiz)
{
    (*env)->GetJavaVM(env, &jvm);
    forgetSaved(env);
    fpPower = irisPower = 1;
    powerOffModeSeconds = 0;
    captures = 0;
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_ConnectN(JNIEnv *env, jobject thiz)
{
    pthread_t thread;
    if (device() == NULL) return;   /* nothing answers: scanner's own timer reports the timeout */
    if (pthread_create(&thread, NULL, connection, (*env)->NewGlobalRef(env, thiz)) == 0)
        pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_Disconnect(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "onDisconnection", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureOneFinger(JNIEnv *env, jobject thiz)
{
    captureFinger(env, thiz);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureTwoFinger(JNIEnv *env, jobject thiz)
{
    captureFinger(env, thiz);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureFourFinger(JNIEnv *env, jobject thiz)
{
    captureFinger(env, thiz);
}

/* Streams the finger rolling across the sensor: rolling state 1 while it rolls, 2 on the last
 * frame, and the x position moving from left to right. */
JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureRollFinger(JNIEnv *env, jobject thiz)
{
    jbyteArray image = fingerFrame(env, thiz);
    int i, width;
    if (image == NULL) return;
    width = widthOf((*env)->GetArrayLength(env, image));
    for (i = 1; i <= ROLL_STEPS; i++)
        call(env, thiz, "onStreamingRolledFp", "([BII)V", image, i < ROLL_STEPS ? 1 : 2,
             width * i / (ROLL_STEPS + 1));
    call(env, thiz, "onLastFrameRolledFp", "([BI)V", image, save(env, image));
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_CancelFpCapture(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "onCancelFpCapture", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_ClearSavedFpImage(JNIEnv *env, jobject thiz)
{
    forgetSaved(env);
    call(env, thiz, "onSavedFpImagesCleared", "()V");
}

/* NFIQ 1 (best) to 5 from the saved image's contrast; 0 where nothing is saved. */
JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetNfiqScoreFromImageSavedAt(JNIEnv *env, jobject thiz, jint index)
{
    jbyteArray image = savedAt(index);
    int score = 0;
    if (image != NULL) {
        jsize len = (*env)->GetArrayLength(env, image);
        jbyte *p = (*env)->GetByteArrayElements(env, image, NULL);
        double c = contrast((unsigned char *) p, len);
        (*env)->ReleaseByteArrayElements(env, image, p, JNI_ABORT);
        score = c >= 64 ? 1 : c >= 48 ? 2 : c >= 32 ? 3 : c >= 16 ? 4 : 5;
    }
    call(env, thiz, "onGetNfiqScore", "(II)V", score, index);
}

static jbyteArray savedOrEmpty(JNIEnv *env, jint index)
{
    jbyteArray image = savedAt(index);
    return image != NULL ? image : (*env)->NewByteArray(env, 0);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetWSQEncodedFpImageFromImageSavedAt(JNIEnv *env, jobject thiz, jint index)
{
    call(env, thiz, "onGetWSQEncodedFpImage", "([BI)V", savedOrEmpty(env, index), index);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetSegmentedFpImageSavedAt(JNIEnv *env, jobject thiz, jint index)
{
    call(env, thiz, "onGetSegmentedFpImage_RAW", "([BI)V", savedOrEmpty(env, index), index);
}

/* Total score from an eye's contrast, usable area from the share of its pixels neither too dark
 * nor too bright, both 0 to 100. */
static void irisScores(const unsigned char *p, long n, int *total, int *usable)
{
    long i, good = 0;
    for (i = 0; i < n; i++) if (p[i] > 16 && p[i] < 240) good++;
    *total = percent(contrast(p, n) * 100 / 64);
    *usable = n > 0 ? (int) (good * 100 / n) : 0;
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureIris(JNIEnv *env, jobject thiz)
{
    jbyteArray image = readImage(env, "iris.raw");
    int leftTotal, leftUsable, rightTotal, rightUsable;
    jsize half;
    jbyte *p;
    call(env, thiz, "onIrisCaptureStatus", "(I)V", image != NULL);
    if (image == NULL) return;
    captures++;
    call(env, thiz, "onStreamingIris", "([B)V", image);
    half = (*env)->GetArrayLength(env, image) / 2;
    p = (*env)->GetByteArrayElements(env, image, NULL);
    irisScores((unsigned char *) p, half, &rightTotal, &rightUsable);
    irisScores((unsigned char *) p + half, half, &leftTotal, &leftUsable);
    (*env)->ReleaseByteArrayElements(env, image, p, JNI_ABORT);
    call(env, thiz, "onLastFrameIris", "([BIIII)V", image, leftTotal, leftUsable, rightTotal, rightUsable);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_CancelIrisCapture(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "onCancelIrisCapture", "()V");
}

static void answer(JNIEnv *env, jobject thiz, const char *name, const char *text)
{
    call(env, thiz, name, "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetDeviceSerialNumber(JNIEnv *env, jobject thiz)
{
    answer(env, thiz, "onGetDeviceSerialNumber", "STUB0000000001");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetModelNumber(JNIEnv *env, jobject thiz)
{
    answer(env, thiz, "onGetModelNumber", "STUB-FI-1");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetFirmwareVersion(JNIEnv *env, jobject thiz)
{
    answer(env, thiz, "onGetFirmwareVersion", "0.1.0-stub");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetReaderDescription(JNIEnv *env, jobject thiz)
{
    answer(env, thiz, "onGetReaderDescription", "Stand-in fingerprint and iris reader");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetBatteryPercentage(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "onGetBatteryPercentage", "(I)V", captures < 100 ? 100 - captures : 0);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_SetFpPowerOn(JNIEnv *env, jobject thiz)
{
    fpPower = 1;
    call(env, thiz, "onSetFpPowerOn", "(I)V", 1);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_SetFpPowerOff(JNIEnv *env, jobject thiz)
{
    fpPower = 0;
    call(env, thiz, "onSetFpPowerOff", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetFpPowerStatus(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "onGetFpPowerStatus", "(I)V", fpPower);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_SetIrisPowerOn(JNIEnv *env, jobject thiz)
{
    irisPower = 1;
    call(env, thiz, "onSetIrisPowerOn", "(I)V", 1);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_SetIrisPowerOff(JNIEnv *env, jobject thiz)
{
    irisPower = 0;
    call(env, thiz, "onSetIrisPowerOff", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetIrisPowerStatus(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "onGetIrisPowerStatus", "(I)V", irisPower);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_SetPowerOffMode(JNIEnv *env, jobject thiz, jint seconds)
{
    powerOffModeSeconds = seconds;
    call(env, thiz, "onSetPowerOffMode", "(I)V", seconds);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetPowerOffMode(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "onGetPowerOffMode", "(I)V", powerOffModeSeconds);
}

JNIEXPORT jstring JNICALL Java_com_lanmelin_identifi_scanner_GetLibraryVersion(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "identifi-lib stand-in 1.0");
}
