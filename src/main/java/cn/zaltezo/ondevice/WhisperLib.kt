package cn.zaltezo.ondevice

import android.content.res.AssetManager

/** JNI binding of whisper.cpp, implemented in native library whisper_jni. */
object WhisperLib {
  fun initContextFromAsset(assets: AssetManager, path: String): Long =
    initContextFromBuffer(assets.open(path).use { it.readBytes() })

  // Segment text goes through bytes because a token may end inside a UTF-8 sequence.
  fun getTextSegment(ctx: Long, i: Int): String = String(getTextSegmentBytes(ctx, i), Charsets.UTF_8)

  private external fun initContextFromBuffer(model: ByteArray): Long
  private external fun getTextSegmentBytes(ctx: Long, i: Int): ByteArray
  external fun setAbort(abort: Boolean)
  external fun fullTranscribe(ctx: Long, nThreads: Int, pcm: FloatArray): Int
  external fun getTextSegmentCount(ctx: Long): Int
  external fun getTextSegmentT0(ctx: Long, i: Int): Long
  external fun getTextSegmentT1(ctx: Long, i: Int): Long
}
