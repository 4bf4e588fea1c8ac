/*
 * Decodes the first audio track of a local file with MediaExtractor and MediaCodec, downmixes it
 * to mono, linearly resamples it to 16 kHz and stores it as little-endian 16-bit samples in a
 * cache file. window then reads any time span of that file back as floats. decodeFile passes each
 * decoder output buffer through shortsFrom, mixMono and drainResample, and writeS16 appends the
 * result. srcBuf carries leftover source samples between drainResample calls, and a flush call at
 * end of stream writes the tail. The returned Cache holds the sample count that window uses to
 * clamp its reads.
 */
package cn.zaltezo.ondevice

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * MediaCodec：任意音频路径 → 16k 单声道 16 位 PCM（写入缓存文件供 whisper 分块读取）。
 */
object AudioToPcm {
    const val SAMPLE_RATE = 16000

    /**
     * Points at a PCM file of 2 bytes per sample; durationSec is samples over 16000, so 480000
     * samples give 30.0 s.
     */
    data class Cache(val file: File, val samples: Int) {
        val durationSec: Double get() = samples.toDouble() / SAMPLE_RATE
    }

    @Throws(IOException::class)
    fun decodeFile(path: String, outFile: File): Cache {
        val localPath = path.removePrefix("file://")
        val ext = MediaExtractor()
        ext.setDataSource(localPath)
        var audioIdx = -1
        var fmt: MediaFormat? = null
        // Picks only the first track whose MIME starts with audio/; tracks without a MIME are
        // skipped.
        for (i in 0 until ext.trackCount) {
            val f = ext.getTrackFormat(i)
            val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) {
                audioIdx = i
                fmt = f
                break
            }
        }
        if (audioIdx < 0 || fmt == null) {
            ext.release()
            throw IllegalStateException("no_audio_track")
        }
        ext.selectTrack(audioIdx)
        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: throw IllegalStateException("decode")
        // Falls back to 16000 Hz and mono when the track omits them; both are var because the
        // decoder's output format can override them.
        var srcRate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else SAMPLE_RATE
        var channels = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1

        outFile.parentFile?.mkdirs()
        // Removes an earlier cache at the same path so the new PCM starts at offset 0 with no
        // stale tail.
        if (outFile.exists()) outFile.delete()
        val raf = RandomAccessFile(outFile, "rw")
        var total = 0

        // If the decoder cannot be created, the extractor and file are released here, since the
        // finally below is not yet in force.
        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (e: Exception) {
            ext.release()
            raf.close()
            throw e
        }
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        // Mono samples at the source rate not yet consumed by drainResample, carried across output
        // buffers.
        val srcBuf = ArrayList<Short>()
        try {
            codec.configure(fmt, null, null, 0)
            codec.start()
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    // Waits up to 10 ms for an input slot; when none is free the loop still drains
                    // output so the codec does not stall.
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx) ?: break
                        val n = ext.readSampleData(inBuf, 0)
                        // A negative count means the track is exhausted; an empty buffer flagged
                        // END_OF_STREAM tells the decoder to flush.
                        if (n < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, n, ext.sampleTime, 0)
                            ext.advance()
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder may output another rate or channel count than the track gives,
                    // such as mono upmixed to stereo; the PCM that follows is in this format.
                    val outFmt = codec.outputFormat
                    if (outFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) srcRate = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (outFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }
                if (outIdx >= 0) {
                    val outBuf = codec.getOutputBuffer(outIdx)
                    // Zero-size buffers, such as a bare end-of-stream marker, add nothing but
                    // still reach the release and flag check below.
                    if (outBuf != null && info.size > 0) {
                        val raw = shortsFrom(outBuf, info)
                        val mono = mixMono(raw, channels)
                        srcBuf.addAll(mono.toList())
                        val out16k = drainResample(srcBuf, srcRate, SAMPLE_RATE)
                        if (out16k.isNotEmpty()) {
                            writeS16(raf, out16k)
                            total += out16k.size
                        }
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // With flush the resampler may use the last source sample instead of
                        // holding it back.
                        val tail = drainResample(srcBuf, srcRate, SAMPLE_RATE, flush = true)
                        if (tail.isNotEmpty()) {
                            writeS16(raf, tail)
                            total += tail.size
                        }
                        outputDone = true
                    }
                }
            }
        } finally {
            // stop may throw if the codec never started; it is ignored so release and the closes
            // still run.
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
            ext.release()
            raf.close()
        }
        // Fewer than 8000 samples, half a second at 16 kHz, counts as no usable audio.
        if (total < SAMPLE_RATE / 2) throw IllegalStateException("empty")
        return Cache(outFile, total)
    }

    /** 从缓存读取 [startSec, startSec+durSec) 为 float[-1,1]。 */
    @Throws(IOException::class)
    fun window(cache: Cache, startSec: Double, durSec: Double): FloatArray {
        // Converts seconds to sample indices clamped to the cache; e.g. startSec 60, durSec 30 on
        // 1,000,000 samples gives s0 960000 and n = min(480000, 40000) = 40000.
        val s0 = (startSec * SAMPLE_RATE).toInt().coerceIn(0, cache.samples)
        val n = minOf((durSec * SAMPLE_RATE).toInt().coerceAtLeast(0), cache.samples - s0)
        if (n <= 0) return FloatArray(0)
        val raf = RandomAccessFile(cache.file, "r")
        val bytes = ByteArray(n * 2)
        raf.seek(s0.toLong() * 2)
        raf.readFully(bytes)
        raf.close()
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val out = FloatArray(n)
        for (i in 0 until n) {
            // Dividing by 32768 maps signed 16-bit values into [-1, 1); -32768 becomes exactly
            // -1.0.
            out[i] = bb.getShort() / 32768.0f
        }
        return out
    }

    /**
     * Reads only the valid region given by info, in native byte order; an odd trailing byte is
     * dropped by the integer division.
     */
    private fun shortsFrom(buf: ByteBuffer, info: MediaCodec.BufferInfo): ShortArray {
        buf.position(info.offset)
        buf.limit(info.offset + info.size)
        val n = info.size / 2
        val arr = ShortArray(n)
        buf.order(ByteOrder.nativeOrder())
        for (i in 0 until n) arr[i] = buf.short
        return arr
    }

    /**
     * Averages interleaved channels per frame in an Int sum; e.g. stereo 1000 and -3000 gives
     * -1000. Samples not forming a full frame are dropped.
     */
    private fun mixMono(pcm: ShortArray, channels: Int): ShortArray {
        if (channels <= 1) return pcm
        val frames = pcm.size / channels
        val out = ShortArray(frames)
        for (i in 0 until frames) {
            var s = 0
            for (c in 0 until channels) s += pcm[i * channels + c]
            out[i] = (s / channels).toShort()
        }
        return out
    }

    /**
     * Linearly interpolates src from rate from to rate to, returns as many samples as it can and
     * removes the source samples it consumed, so the next call continues from the remainder.
     */
    private fun drainResample(
        src: MutableList<Short>,
        from: Int,
        to: Int,
        flush: Boolean = false,
    ): ShortArray {
        if (from == to) {
            val out = src.toShortArray()
            src.clear()
            return out
        }
        if (src.size < 2 && !flush) return ShortArray(0)
        val ratio = from.toDouble() / to.toDouble()
        // Without flush two source samples are held back so each output has a right neighbour;
        // e.g. 48000 Hz gives ratio 3.0, and 1024 buffered samples give (1022 / 3.0).toInt() = 340
        // outputs.
        val outLen = ((src.size - if (flush) 1 else 2) / ratio).toInt().coerceAtLeast(0)
        if (outLen <= 0) return ShortArray(0)
        val out = ShortArray(outLen)
        for (i in 0 until outLen) {
            // Output i sits at source position i times ratio; i0 and i1 bracket it and frac
            // weights between them.
            val pos = i * ratio
            val i0 = pos.toInt().coerceIn(0, src.size - 1)
            val i1 = (i0 + 1).coerceAtMost(src.size - 1)
            val frac = (pos - i0).toFloat()
            val a = src[i0].toFloat()
            val b = src[i1].toFloat()
            out[i] = (a + (b - a) * frac).toInt().toShort()
        }
        // In the example, 340 × 3.0 = 1020 samples are removed and 4 stay for the next call.
        val consumed = (outLen * ratio).toInt().coerceIn(0, src.size)
        repeat(consumed) { if (src.isNotEmpty()) src.removeAt(0) }
        return out
    }

    /**
     * Writes little-endian, the order window reads back.
     */
    private fun writeS16(raf: RandomAccessFile, samples: ShortArray) {
        val bb = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in samples) bb.putShort(s)
        raf.write(bb.array())
    }
}
