/*
 * Stand-in for the native fiscal module library ecr_swfm, which can't be had here.
 * It implements the native methods of ru.seldarix.swfm.NativeFiscalModule over one module
 * state per process so that the Java code runs; it opens no connection and its checksums
 * (64-bit FNV-1a keyed by the DFM key) are not the real module's cryptography.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SECURED_STORAGE_ERROR 1
#define DOCUMENT_PROCESS_ERROR 2
#define INTERNAL_STATE_ERROR 3
#define KEY_LIFETIME (365L * 24 * 60 * 60)

typedef struct {
    unsigned char *data;
    jsize length;
} Buffer;

typedef struct {
    Buffer document;
    unsigned char response[12];
} QueuedDocument;

/* Keys in the order of FiscalKeyType: DFM, MFM, AFM, MCM, ACM. */
static Buffer keys[5];
static Buffer taxRates[2];
static char *kktId;
static jobject callback;
static int running;
static unsigned int documentNumber;
static unsigned int tokenNumber;
static jlong setupTime;
static jlong shiftOpenTime;
static QueuedDocument *queue;
static int queueSize;

static void fail(JNIEnv *env, int code, const char *message) {
    jclass cls = (*env)->FindClass(env, "ru/seldarix/swfm/FiscalModuleException");
    jmethodID constructor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jobject exception = (*env)->NewObject(env, cls, constructor, code, (*env)->NewStringUTF(env, message));
    (*env)->Throw(env, exception);
}

static void keepArray(JNIEnv *env, Buffer *buffer, jbyteArray array) {
    jsize length = array ? (*env)->GetArrayLength(env, array) : 0;
    free(buffer->data);
    buffer->data = malloc(length + 1);
    buffer->length = length;
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) buffer->data);
    }
}

static jbyteArray newArray(JNIEnv *env, const void *data, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

static unsigned long long fnv(unsigned long long hash, const void *data, size_t length) {
    for (size_t i = 0; i < length; i++) {
        hash = (hash ^ ((const unsigned char *) data)[i]) * 0x100000001b3ULL;
    }
    return hash;
}

/* The checksum keyed by the DFM key: FNV-1a over the key, then over the data. */
static unsigned long long keyedChecksum(const void *data, size_t length) {
    return fnv(fnv(0xcbf29ce484222325ULL, keys[0].data, keys[0].length), data, length);
}

static void putBigEndian(unsigned char *out, unsigned long long value, int bytes) {
    for (int i = bytes - 1; i >= 0; i--, value >>= 8) {
        out[i] = (unsigned char) value;
    }
}

/* Returns data + "." + 16 hex digits of its keyed checksum, as a Java string. */
static jstring sign(JNIEnv *env, const char *data) {
    size_t length = strlen(data);
    char *signedData = malloc(length + 18);
    sprintf(signedData, "%s.%016llX", data, keyedChecksum(data, length));
    jstring result = (*env)->NewStringUTF(env, signedData);
    free(signedData);
    return result;
}

JNIEXPORT jstring JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "ecr_swfm stand-in 1.0");
}

JNIEXPORT void JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_setup(JNIEnv *env, jobject self, jstring ecrId,
        jbyteArray dfm, jbyteArray mfm, jbyteArray afm, jbyteArray mcmCert, jbyteArray acmCert) {
    jbyteArray given[5] = {dfm, mfm, afm, mcmCert, acmCert};
    for (int i = 0; i < 5; i++) {
        if (given[i] == NULL || (*env)->GetArrayLength(env, given[i]) == 0) {
            fail(env, SECURED_STORAGE_ERROR, "empty key");
            return;
        }
    }
    for (int i = 0; i < 5; i++) {
        keepArray(env, &keys[i], given[i]);
    }
    setupTime = time(NULL);
}

JNIEXPORT void JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_init(JNIEnv *env, jobject self, jstring authHost,
        jstring authPort, jstring authPath, jstring kkt, jboolean connectionByUrl, jobject processCallback) {
    const char *id = (*env)->GetStringUTFChars(env, kkt, NULL);
    free(kktId);
    kktId = strdup(id);
    (*env)->ReleaseStringUTFChars(env, kkt, id);
    if (callback) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = processCallback ? (*env)->NewGlobalRef(env, processCallback) : NULL;
}

JNIEXPORT void JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_setTaxRates(JNIEnv *env, jobject self,
        jobject taxType, jbyteArray rates) {
    jmethodID ordinal = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, taxType), "ordinal", "()I");
    keepArray(env, &taxRates[(*env)->CallIntMethod(env, taxType, ordinal)], rates);
}

JNIEXPORT void JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_start(JNIEnv *env, jobject self) {
    if (setupTime == 0 || kktId == NULL) {
        fail(env, INTERNAL_STATE_ERROR, "setup and init must come before start");
        return;
    }
    running = 1;
}

JNIEXPORT void JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_stop(JNIEnv *env, jobject self) {
    jclass resultClass = (*env)->FindClass(env, "ru/seldarix/swfm/DocumentProcessResult");
    jobject success = (*env)->GetStaticObjectField(env, resultClass,
            (*env)->GetStaticFieldID(env, resultClass, "SUCCESS", "Lru/seldarix/swfm/DocumentProcessResult;"));
    jmethodID handle = callback ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback),
            "handleProcessResult", "(Lru/seldarix/swfm/DocumentProcessResult;[B[B)V") : NULL;
    for (int i = 0; i < queueSize; i++) {
        if (handle && !(*env)->ExceptionCheck(env)) {
            (*env)->CallVoidMethod(env, callback, handle, success,
                    newArray(env, queue[i].document.data, queue[i].document.length),
                    newArray(env, queue[i].response, sizeof(queue[i].response)));
        }
        free(queue[i].document.data);
    }
    queueSize = 0;
    running = 0;
}

JNIEXPORT jboolean JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_isReady(JNIEnv *env, jobject self) {
    return running && (taxRates[0].data || taxRates[1].data);
}

JNIEXPORT jboolean JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_isRunning(JNIEnv *env, jobject self) {
    return running;
}

JNIEXPORT jint JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_getQueueSize(JNIEnv *env, jobject self) {
    return queueSize;
}

JNIEXPORT jbyteArray JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_processDocument(JNIEnv *env, jobject self,
        jbyteArray document) {
    if (!Java_ru_seldarix_swfm_NativeFiscalModule_isReady(env, self)) {
        fail(env, INTERNAL_STATE_ERROR, "the module is not ready");
        return NULL;
    }
    if (document == NULL || (*env)->GetArrayLength(env, document) == 0) {
        fail(env, DOCUMENT_PROCESS_ERROR, "empty document");
        return NULL;
    }
    if (shiftOpenTime == 0) {
        shiftOpenTime = time(NULL);
    }
    queue = realloc(queue, (queueSize + 1) * sizeof(QueuedDocument));
    QueuedDocument *queued = &queue[queueSize++];
    queued->document.data = NULL;
    keepArray(env, &queued->document, document);

    /* The response: the document number, then the keyed checksum of that number and the document. */
    putBigEndian(queued->response, ++documentNumber, 4);
    putBigEndian(queued->response + 4,
            fnv(keyedChecksum(queued->response, 4), queued->document.data, queued->document.length), 8);
    return newArray(env, queued->response, sizeof(queued->response));
}

JNIEXPORT jbyteArray JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_getCounters(JNIEnv *env, jobject self) {
    unsigned char counters[4];
    putBigEndian(counters, documentNumber, 4);
    return newArray(env, counters, sizeof(counters));
}

JNIEXPORT jobject JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_getState(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "ru/seldarix/swfm/FiscalModuleState");
    jmethodID constructor = (*env)->GetMethodID(env, cls, "<init>", "(ZJJ)V");
    return (*env)->NewObject(env, cls, constructor, (jboolean) (shiftOpenTime != 0), shiftOpenTime,
            setupTime == 0 ? 0 : setupTime + KEY_LIFETIME);
}

JNIEXPORT jstring JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_makeToken(JNIEnv *env, jobject self) {
    if (kktId == NULL) {
        fail(env, INTERNAL_STATE_ERROR, "init must come before makeToken");
        return NULL;
    }
    char *token = malloc(strlen(kktId) + 12);
    sprintf(token, "%s.%u", kktId, ++tokenNumber);
    jstring result = sign(env, token);
    free(token);
    return result;
}

JNIEXPORT jstring JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_signRequest(JNIEnv *env, jobject self,
        jstring requestData) {
    if (setupTime == 0) {
        fail(env, INTERNAL_STATE_ERROR, "setup must come before signRequest");
        return NULL;
    }
    const char *data = (*env)->GetStringUTFChars(env, requestData, NULL);
    jstring result = sign(env, data);
    (*env)->ReleaseStringUTFChars(env, requestData, data);
    return result;
}

JNIEXPORT jboolean JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_verifyResponse(JNIEnv *env, jobject self,
        jstring responseData, jstring serialNumber) {
    const char *serial = (*env)->GetStringUTFChars(env, serialNumber, NULL);
    const char *data = (*env)->GetStringUTFChars(env, responseData, NULL);
    const char *dot = strrchr(data, '.');
    int verified = 0;
    if (kktId && strcmp(serial, kktId) == 0 && dot) {
        char expected[17];
        sprintf(expected, "%016llX", keyedChecksum(data, dot - data));
        verified = strcmp(dot + 1, expected) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, responseData, data);
    (*env)->ReleaseStringUTFChars(env, serialNumber, serial);
    return verified;
}

JNIEXPORT jbyteArray JNICALL Java_ru_seldarix_swfm_NativeFiscalModule_getPublicKey(JNIEnv *env, jobject self) {
    if (setupTime == 0) {
        fail(env, INTERNAL_STATE_ERROR, "setup must come before getPublicKey");
        return NULL;
    }
    unsigned char publicKey[8];
    putBigEndian(publicKey, keyedChecksum(NULL, 0), 8);
    return newArray(env, publicKey, sizeof(publicKey));
}
