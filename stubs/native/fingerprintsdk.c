/*
 * Stand-in for the native fingerprint engine (libfingerprintsdk.so) that FingerEngine drives over
 * JNI: the real engine can't be had here. It finds the fingertips with the touchless capture
 * stand-in, derives the engine state from their size against the frame, raises the capture event
 * once the hand has held still in range for the capture time, and crops one image per finger from
 * a PNG photo. Only the functions FingerEngine calls are here.
 */
#include <jni.h>
#include <png.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "touchless.h"

/* app.fingerprint.EngineState ordinals */
enum { STOPPED, OK, TOO_CLOSE, TOO_FAR };

/* A finger narrower than 1/16 of the upright frame is too far, one wider than 1/5 too close. */
#define TOO_FAR_DIVISOR 16
#define TOO_CLOSE_DIVISOR 5

typedef struct {
    int running, min_fingers, seconds_to_capture, state, captured;
    long long ok_since; /* ms; -1 while the capture condition does not hold */
    jobject engine;
    jmethodID on_status, on_capture;
    int count, rects[4 * TC_MAX_FINGERS];
    uint8_t *photo; /* RGBA of the last segmented photo */
    int photo_width;
} Manager;

#define JNI(name) Java_br_com_dalterio_fingerprintsdk_engine_FingerEngine_##name
#define MANAGER ((Manager *) (intptr_t) handle)

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

JNIEXPORT jlong JNICALL JNI(createFingerManager)(JNIEnv *env, jobject thiz, jstring svm_path) {
    Manager *m = calloc(1, sizeof(Manager));
    m->min_fingers = 1;
    m->seconds_to_capture = 1;
    m->ok_since = -1;
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL JNI(destroyFingerManager)(JNIEnv *env, jobject thiz, jlong handle) {
    Manager *m = MANAGER;
    if (m->engine) (*env)->DeleteGlobalRef(env, m->engine);
    free(m->photo);
    free(m);
}

JNIEXPORT void JNICALL JNI(start)(JNIEnv *env, jobject thiz, jlong handle, jint mode) {
    Manager *m = MANAGER;
    m->running = 1;
    m->state = STOPPED;
    m->captured = 0;
    m->ok_since = -1;
}

JNIEXPORT void JNICALL JNI(stop)(JNIEnv *env, jobject thiz, jlong handle) {
    MANAGER->running = 0;
}

JNIEXPORT void JNICALL JNI(setMinFingerToCapture)(JNIEnv *env, jobject thiz, jlong handle, jint min) {
    MANAGER->min_fingers = min;
}

JNIEXPORT void JNICALL JNI(setTimeToCapture)(JNIEnv *env, jobject thiz, jlong handle, jint seconds) {
    MANAGER->seconds_to_capture = seconds;
}

static jmethodID callback(JNIEnv *env, jobject thiz, Manager *m, const char *name, const char *signature) {
    if (!m->engine) m->engine = (*env)->NewGlobalRef(env, thiz);
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, signature);
}

JNIEXPORT void JNICALL JNI(setCallbackStatus)(JNIEnv *env, jobject thiz, jlong handle) {
    MANAGER->on_status = callback(env, thiz, MANAGER, "statusEventHandler", "(I)V");
}

JNIEXPORT void JNICALL JNI(setCallbackCapture)(JNIEnv *env, jobject thiz, jlong handle) {
    MANAGER->on_capture = callback(env, thiz, MANAGER, "captureEventHandler", "(Z)V");
}

static int state_of(const Manager *m, int frame_width) {
    if (m->count == 0) return TOO_FAR;
    int widths = 0;
    for (int i = 0; i < m->count; i++) widths += m->rects[4 * i + 2];
    if (widths * TOO_FAR_DIVISOR < frame_width * m->count) return TOO_FAR;
    if (widths * TOO_CLOSE_DIVISOR > frame_width * m->count) return TOO_CLOSE;
    return OK;
}

/* frame is NV21 from the camera, width x height in the sensor's landscape orientation. The
 * fingers are kept in the upright frame, the sensor frame turned 90 degrees clockwise, whose
 * width is the sensor frame's height. */
JNIEXPORT void JNICALL JNI(sendImage)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray frame,
                                      jlong stride, jint height, jint width, jboolean focused) {
    Manager *m = MANAGER;
    if (!m->running) return;
    int sensor[4 * TC_MAX_FINGERS];
    jbyte *luma = (*env)->GetByteArrayElements(env, frame, NULL);
    int count = tc_find_regions((const uint8_t *) luma, width, height, stride > 0 ? (int) stride : width, sensor);
    (*env)->ReleaseByteArrayElements(env, frame, luma, JNI_ABORT);

    for (int i = 0; i < count; i++) {
        int *s = sensor + 4 * i, *r = m->rects + 4 * i;
        r[0] = height - (s[1] + s[3]);
        r[1] = s[0];
        r[2] = s[3];
        r[3] = s[2];
    }
    tc_sort_by_x(m->rects, count);
    m->count = count;

    int state = state_of(m, height);
    if (state != m->state) {
        m->state = state;
        if (m->on_status) (*env)->CallVoidMethod(env, m->engine, m->on_status, state);
    }
    if (state != OK || count < m->min_fingers) {
        m->ok_since = -1;
        m->captured = 0;
    } else if (m->ok_since < 0) {
        m->ok_since = now_ms();
    } else if (!m->captured && now_ms() - m->ok_since >= m->seconds_to_capture * 1000LL) {
        m->captured = 1;
        if (m->on_capture) (*env)->CallVoidMethod(env, m->engine, m->on_capture, JNI_TRUE);
    }
}

JNIEXPORT jintArray JNICALL JNI(getFingerRects)(JNIEnv *env, jobject thiz, jlong handle) {
    Manager *m = MANAGER;
    jintArray rects = (*env)->NewIntArray(env, 4 * m->count);
    (*env)->SetIntArrayRegion(env, rects, 0, 4 * m->count, m->rects);
    return rects;
}

JNIEXPORT jint JNICALL JNI(getNumberOfFingerTips)(JNIEnv *env, jobject thiz, jlong handle) {
    return MANAGER->count;
}

/* png holds the upright photo; the fingers are found in it as in the camera frames. */
JNIEXPORT void JNICALL JNI(segmentation)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray png,
                                         jlong stride, jint height, jint width) {
    Manager *m = MANAGER;
    m->count = 0;
    free(m->photo);
    m->photo = NULL;

    png_image image;
    memset(&image, 0, sizeof(image));
    image.version = PNG_IMAGE_VERSION;
    jsize size = (*env)->GetArrayLength(env, png);
    jbyte *bytes = (*env)->GetByteArrayElements(env, png, NULL);
    if (png_image_begin_read_from_memory(&image, bytes, size)) {
        image.format = PNG_FORMAT_RGBA;
        m->photo = malloc(PNG_IMAGE_SIZE(image));
        if (!png_image_finish_read(&image, NULL, m->photo, 0, NULL)) {
            free(m->photo);
            m->photo = NULL;
        }
    }
    (*env)->ReleaseByteArrayElements(env, png, bytes, JNI_ABORT);
    if (!m->photo) return;

    int pixels = image.width * image.height;
    uint8_t *grey = malloc(pixels);
    for (int i = 0; i < pixels; i++) {
        const uint8_t *p = m->photo + 4 * i;
        grey[i] = (uint8_t) ((77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8);
    }
    m->photo_width = image.width;
    m->count = tc_find_regions(grey, image.width, image.height, image.width, m->rects);
    free(grey);
}

/* Adds each finger's crop of the photo, ARGB_8888 bytes as Bitmap.copyPixelsFromBuffer reads
 * them, to results and its width and height to dimensions. */
JNIEXPORT void JNICALL JNI(getSegmentedFingers)(JNIEnv *env, jobject thiz, jlong handle, jobject results,
                                                jintArray dimensions) {
    Manager *m = MANAGER;
    if (!m->photo) return;
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, results), "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < m->count; i++) {
        const int *r = m->rects + 4 * i;
        int row = 4 * r[2];
        jbyteArray crop = (*env)->NewByteArray(env, row * r[3]);
        for (int y = 0; y < r[3]; y++) {
            const uint8_t *line = m->photo + 4 * ((r[1] + y) * m->photo_width + r[0]);
            (*env)->SetByteArrayRegion(env, crop, y * row, row, (const jbyte *) line);
        }
        (*env)->CallBooleanMethod(env, results, add, crop);
        (*env)->DeleteLocalRef(env, crop);
        jint size[2] = {r[2], r[3]};
        (*env)->SetIntArrayRegion(env, dimensions, 2 * i, 2, size);
    }
}
