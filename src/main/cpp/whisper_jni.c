// JNI implementation of cn.zaltezo.ondevice.WhisperLib on top of whisper.cpp.
#include <jni.h>
#include <stdatomic.h>
#include <string.h>
#include "whisper.h"

#define FN(name) Java_cn_zaltezo_ondevice_WhisperLib_##name
#define CTX(p) ((struct whisper_context *) (intptr_t) (p))

static atomic_bool g_abort;

static bool should_abort(void *data) {
  (void) data;
  return atomic_load(&g_abort);
}

JNIEXPORT jlong JNICALL FN(initContextFromBuffer)(JNIEnv *env, jobject self, jbyteArray model) {
  struct whisper_context_params cp = whisper_context_default_params();
  cp.use_gpu = false;
  jsize n = (*env)->GetArrayLength(env, model);
  jbyte *buf = (*env)->GetByteArrayElements(env, model, NULL);
  if (!buf) return 0;
  // The loader copies the weights, so the array can be released right after.
  struct whisper_context *ctx = whisper_init_from_buffer_with_params(buf, (size_t) n, cp);
  (*env)->ReleaseByteArrayElements(env, model, buf, JNI_ABORT);
  return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL FN(setAbort)(JNIEnv *env, jobject self, jboolean abort) {
  atomic_store(&g_abort, abort == JNI_TRUE);
}

JNIEXPORT jint JNICALL FN(fullTranscribe)(JNIEnv *env, jobject self, jlong ctx, jint nThreads, jfloatArray pcm) {
  struct whisper_full_params p = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
  p.n_threads = nThreads;
  p.language = "en";
  p.print_progress = p.print_realtime = p.print_timestamps = p.print_special = false;
  p.no_context = true;
  // No temperature fallback: one decode pass per window keeps the time bounded.
  p.temperature_inc = 0.0f;
  p.abort_callback = should_abort;
  jsize n = (*env)->GetArrayLength(env, pcm);
  jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
  if (!s) return -1;
  int rc = whisper_full(CTX(ctx), p, s, n);
  (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
  // An abort can surface after the last graph, so a set flag always counts as failure.
  return rc == 0 && atomic_load(&g_abort) ? -100 : rc;
}

JNIEXPORT jint JNICALL FN(getTextSegmentCount)(JNIEnv *env, jobject self, jlong ctx) {
  return whisper_full_n_segments(CTX(ctx));
}

JNIEXPORT jbyteArray JNICALL FN(getTextSegmentBytes)(JNIEnv *env, jobject self, jlong ctx, jint i) {
  const char *t = whisper_full_get_segment_text(CTX(ctx), i);
  jsize n = t ? (jsize) strlen(t) : 0;
  jbyteArray a = (*env)->NewByteArray(env, n);
  if (a && n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) t);
  return a;
}

JNIEXPORT jlong JNICALL FN(getTextSegmentT0)(JNIEnv *env, jobject self, jlong ctx, jint i) {
  return whisper_full_get_segment_t0(CTX(ctx), i);
}

JNIEXPORT jlong JNICALL FN(getTextSegmentT1)(JNIEnv *env, jobject self, jlong ctx, jint i) {
  return whisper_full_get_segment_t1(CTX(ctx), i);
}
