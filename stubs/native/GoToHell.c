/*
 * Stand-in for libGoToHell, the native library loaded by
 * com.zentalin.singsmule.zvrag0iegluzq.Densus88AntiTeror. Plain local computations only:
 *  - nganjukSignature: "time=<time>&sig=<FNV-1a 64 of time:key, hex>"
 *  - smulePath: "<path>?session=<token, percent-encoded>&digest=<FNV-1a 64 of body+signKey+appKey, hex>"
 *  - validator: the integrity (licence) check; always refuses (JNI_FALSE)
 *  - smartAd: returns its input unchanged
 * Null strings count as empty.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FNV_OFFSET 0xcbf29ce484222325ULL
#define FNV_PRIME 0x100000001b3ULL

static uint64_t fnv1a(uint64_t h, const char *s) {
    for (; *s; s++) {
        h ^= (unsigned char) *s;
        h *= FNV_PRIME;
    }
    return h;
}

/* Copies a Java string as modified UTF-8 into a malloc'd buffer; null gives "". */
static char *dup_jstring(JNIEnv *env, jstring js) {
    const char *c;
    char *out;
    if (js == NULL) {
        out = malloc(1);
        if (out) out[0] = '\0';
        return out;
    }
    c = (*env)->GetStringUTFChars(env, js, NULL);
    if (c == NULL) return NULL; /* OutOfMemoryError pending */
    out = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return out;
}

/* Percent-encodes everything but RFC 3986 unreserved characters. Returns malloc'd buffer. */
static char *percent_encode(const char *s) {
    static const char hex[] = "0123456789ABCDEF";
    size_t n = strlen(s);
    char *out = malloc(n * 3 + 1);
    char *p = out;
    if (out == NULL) return NULL;
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
            c == '-' || c == '_' || c == '.' || c == '~') {
            *p++ = (char) c;
        } else {
            *p++ = '%';
            *p++ = hex[c >> 4];
            *p++ = hex[c & 15];
        }
    }
    *p = '\0';
    return out;
}

JNIEXPORT jstring JNICALL
Java_com_zentalin_singsmule_zvrag0iegluzq_Densus88AntiTeror_nganjukSignature(
        JNIEnv *env, jobject thiz, jobject context, jstring jtime, jstring jkey) {
    char *time = dup_jstring(env, jtime);
    char *key = dup_jstring(env, jkey);
    char *out = NULL;
    jstring result = NULL;
    (void) thiz;
    (void) context;
    if (time != NULL && key != NULL) {
        uint64_t h = fnv1a(fnv1a(fnv1a(FNV_OFFSET, time), ":"), key);
        size_t len = strlen(time) + 32;
        out = malloc(len);
        if (out != NULL) {
            snprintf(out, len, "time=%s&sig=%016llx", time, (unsigned long long) h);
            result = (*env)->NewStringUTF(env, out);
        }
    }
    free(out);
    free(time);
    free(key);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_zentalin_singsmule_zvrag0iegluzq_Densus88AntiTeror_smulePath(
        JNIEnv *env, jobject thiz, jobject context, jstring jbody, jstring jsignKey,
        jstring jsession, jstring jpath, jstring jappKey) {
    char *body = dup_jstring(env, jbody);
    char *signKey = dup_jstring(env, jsignKey);
    char *session = dup_jstring(env, jsession);
    char *path = dup_jstring(env, jpath);
    char *appKey = dup_jstring(env, jappKey);
    char *encoded = NULL;
    char *out = NULL;
    jstring result = NULL;
    (void) thiz;
    (void) context;
    if (body && signKey && session && path && appKey && (encoded = percent_encode(session))) {
        uint64_t h = fnv1a(fnv1a(fnv1a(FNV_OFFSET, body), signKey), appKey);
        size_t len = strlen(path) + strlen(encoded) + 48;
        out = malloc(len);
        if (out != NULL) {
            snprintf(out, len, "%s?session=%s&digest=%016llx", path, encoded,
                     (unsigned long long) h);
            result = (*env)->NewStringUTF(env, out);
        }
    }
    free(out);
    free(encoded);
    free(body);
    free(signKey);
    free(session);
    free(path);
    free(appKey);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_zentalin_singsmule_zvrag0iegluzq_Densus88AntiTeror_validator(
        JNIEnv *env, jobject thiz, jobject context, jstring hash) {
    (void) env;
    (void) thiz;
    (void) context;
    (void) hash;
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_zentalin_singsmule_zvrag0iegluzq_Densus88AntiTeror_smartAd(
        JNIEnv *env, jobject thiz, jobject context, jstring id) {
    (void) env;
    (void) thiz;
    (void) context;
    return id;
}
