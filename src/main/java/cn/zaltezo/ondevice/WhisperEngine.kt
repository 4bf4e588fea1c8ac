/*
 * Runs on-device transcription through the native whisper_jni library. start decodes the audio to
 * a 16 kHz cache with AudioToPcm, feeds it to WhisperLib in 30-second windows, reports each
 * window's segments through onProgress and ends with onDone. Jobs run on one background thread and
 * the busy flag admits one at a time. The native context is created once in ensureCtx and kept for
 * later jobs; cancel sets a flag checked around each window and a native abort flag, both cleared
 * by start.
 */
package cn.zaltezo.ondevice

import android.content.Context
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 端侧 whisper.cpp：加载 assets 模型，按 30s 窗推理，经回调回传段落。
 */
object WhisperEngine {
    const val ASSET_MODEL = "whisper/ggml-tiny.en.bin"
    const val CHUNK_SEC = 30.0

    private var loaded = false
    /**
     * Native whisper context handle; 0 means not yet created.
     */
    private var ctx: Long = 0L
    /**
     * One thread, so jobs and their native calls on ctx run one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)

    /**
     * Volatile because cancel writes it from another thread while the worker reads it.
     */
    @Volatile
    var cancelled = false

    fun tryLoadLib(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("whisper_jni")
            loaded = true
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        }
    }

    fun hasModel(context: Context): Boolean {
        if (!tryLoadLib()) return false
        return try {
            // openFd fails for compressed assets; then merely opening the asset stream counts as
            // present. Otherwise the model must exceed 1,000,000 bytes.
            context.assets.openFd(ASSET_MODEL).use { it.length > 1_000_000L }
        } catch (_: Exception) {
            try {
                context.assets.open(ASSET_MODEL).close()
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    fun cancel() {
        cancelled = true
        if (loaded) {
            try { WhisperLib.setAbort(true) } catch (_: Exception) {}
        }
    }

    fun isBusy(): Boolean = busy.get()

    fun start(
        context: Context,
        audioPath: String,
        jobId: String,
        resumeSec: Double,
        onProgress: (Map<String, Any?>) -> Unit,
        onDone: (Map<String, Any?>) -> Unit,
    ): Boolean {
        // start returns false instead of queueing while a job runs.
        if (!busy.compareAndSet(false, true)) return false
        cancelled = false
        // Clears a native abort left from an earlier cancel.
        if (loaded) {
            try { WhisperLib.setAbort(false) } catch (_: Exception) {}
        }
        executor.execute {
            var cache: AudioToPcm.Cache? = null
            try {
                if (!tryLoadLib()) throw IllegalStateException("whisper_unavailable")
                ensureCtx(context)
                val pcmFile = File(context.cacheDir, "zaltezo-whisper/$jobId.s16")
                cache = AudioToPcm.decodeFile(audioPath, pcmFile)
                val totalSec = cache.durationSec
                // E.g. 75 s gives ceil(2.5) = 3 chunks and resumeSec 40 gives floor(1.33) = 1, so
                // windows 30–60 s and 60–75 s run; a resume past the end is clamped to the last
                // window.
                val totalChunks = ceil(totalSec / CHUNK_SEC).toInt().coerceAtLeast(1)
                val firstChunk = floor(resumeSec / CHUNK_SEC).toInt().coerceIn(0, totalChunks - 1)
                val nThreads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)

                var chunk = firstChunk
                while (chunk < totalChunks) {
                    if (cancelled) throw IllegalStateException("cancelled")
                    val winStart = chunk * CHUNK_SEC
                    val pcm = AudioToPcm.window(cache, winStart, CHUNK_SEC)
                    // A window under half a second is skipped without a progress report.
                    if (pcm.size < AudioToPcm.SAMPLE_RATE / 2) {
                        chunk += 1
                        continue
                    }
                    val rc = WhisperLib.fullTranscribe(ctx, nThreads, pcm)
                    // Checked again after the native call so a cancel during transcription reports
                    // cancelled.
                    if (cancelled) throw IllegalStateException("cancelled")
                    if (rc != 0) throw IllegalStateException("whisper_full")
                    val n = WhisperLib.getTextSegmentCount(ctx)
                    val segs = ArrayList<Map<String, Any?>>(n)
                    for (i in 0 until n) {
                        val text = WhisperLib.getTextSegment(ctx, i).trim()
                        if (text.isEmpty()) continue
                        // Divides the segment time by 100 and adds the window start; e.g. 250 in
                        // chunk 2 gives 62.5 s.
                        val t0 = WhisperLib.getTextSegmentT0(ctx, i) / 100.0 + winStart
                        val t1 = WhisperLib.getTextSegmentT1(ctx, i) / 100.0 + winStart
                        // A segment whose end is not after its start gets an end 0.4 s past the
                        // start.
                        segs.add(
                            mapOf(
                                "text" to text,
                                "start" to t0,
                                "end" to if (t1 > t0) t1 else t0 + 0.4,
                            ),
                        )
                    }
                    // done counts chunks through this one, so a resumed job starts above 1.
                    onProgress(
                        mapOf(
                            "jobId" to jobId,
                            "done" to (chunk + 1),
                            "total" to totalChunks,
                            "durationSec" to totalSec,
                            "segments" to segs,
                        ),
                    )
                    chunk += 1
                }
                onDone(mapOf("jobId" to jobId, "ok" to true, "durationSec" to totalSec))
            } catch (e: Exception) {
                // Any failure, including cancellation, ends in onDone with ok false and the
                // message as error.
                onDone(mapOf("jobId" to jobId, "ok" to false, "error" to (e.message ?: "fail")))
            } finally {
                // The PCM cache is removed and busy cleared whether the job succeeded or failed.
                cache?.file?.delete()
                busy.set(false)
            }
        }
        return true
    }

    /**
     * Synchronized so one context is created and reused by later jobs; a zero handle from the
     * native init fails with whisper_model.
     */
    @Synchronized
    private fun ensureCtx(context: Context) {
        if (ctx != 0L) return
        ctx = WhisperLib.initContextFromAsset(context.assets, ASSET_MODEL)
        if (ctx == 0L) throw IllegalStateException("whisper_model")
    }
}
