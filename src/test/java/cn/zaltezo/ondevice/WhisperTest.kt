/*
 * Runs ZaltezoOnDevice's whisper transcription on synthetic tone WAVs fed through the shadow
 * MediaExtractor and MediaCodec, and checks the events it sends. Each test starts a job, runs the
 * main looper until onWhisperDone arrives and then reads the onWhisperProgress and onWhisperDone
 * bodies the host recorded.
 */
package cn.zaltezo.ondevice

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import cn.zaltezo.Host
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WhisperTest {
  private val host = Host()

  /** A registered WAV of a tone: [seconds] long at [rate] Hz with [channels] channels. */
  private fun wav(seconds: Double, rate: Float = 16000f, channels: Int = 1): String {
    // For example 65 s at 16000 Hz gives 1,040,000 frames, with 2 bytes per sample per channel.
    val frames = (seconds * rate).toInt()
    val pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    // i / channels is integer division, so every channel of a frame gets the same sample of one
    // sine.
    for (i in 0 until frames * channels) pcm.putShort((8000 * sin(i / channels * 0.07)).toInt().toShort())
    val format = AudioFormat(rate, 16, channels, true, false)
    val file = File.createTempFile("whisper", ".wav")
    AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm.array()), format, frames.toLong()), AudioFileFormat.Type.WAVE, file)
    Host.registerWav(file)
    return file.path
  }

  private fun events(name: String) = host.events.filter { it.first == name }.map { it.second }

  private fun transcribe(path: String, resumeSec: Double = 0.0): Map<String, Any?> {
    assertEquals(true, host.call("ZaltezoOnDevice.startWhisper", path, "job", resumeSec).value)
    host.run { events("onWhisperDone").isNotEmpty() }
    // single fails the test unless exactly one done event was sent.
    return events("onWhisperDone").single()
  }

  @Test
  fun transcribesIn30SecondWindowsWhileBusy() {
    assertEquals(true, host.call("ZaltezoOnDevice.hasWhisper").value)
    // 65 s makes three 30 s windows: 0..30, 30..60 and 60..65.
    assertEquals(true, host.call("ZaltezoOnDevice.startWhisper", wav(65.0), "job", 0).value)
    assertEquals(true, host.call("ZaltezoOnDevice.whisperBusy").value)
    // A second start while the first job runs resolves false.
    assertEquals(false, host.call("ZaltezoOnDevice.startWhisper", wav(2.0), "other", 0).value)
    host.run { events("onWhisperDone").isNotEmpty() }
    val progress = events("onWhisperProgress")
    assertEquals(listOf(1, 2, 3), progress.map { it["done"] })
    progress.forEach { p ->
      assertEquals(3, p["total"])
      // Window n starts at (n - 1) x 30 s; segment ends may pass its end by up to 0.4 s.
      val window = ((p["done"] as Int) - 1) * 30.0
      @Suppress("UNCHECKED_CAST")
      val segments = p["segments"] as List<Map<String, Any?>>
      assertTrue(segments.isNotEmpty())
      segments.forEach { assertTrue(it["start"] as Double >= window && it["end"] as Double <= window + 30.4) }
    }
    assertEquals(true, events("onWhisperDone").single()["ok"])
    assertEquals(false, host.call("ZaltezoOnDevice.whisperBusy").value)
  }

  @Test
  fun cancelEndsTheJob() {
    assertEquals(true, host.call("ZaltezoOnDevice.startWhisper", wav(65.0), "job", 0).value)
    // Cancelled right after its start, the job still ends with one done event, carrying the error
    // cancelled.
    assertEquals(true, host.call("ZaltezoOnDevice.cancelWhisper").value)
    host.run { events("onWhisperDone").isNotEmpty() }
    assertEquals("cancelled", events("onWhisperDone").single()["error"])
  }

  @Test
  fun resumeStartsAtTheWindowHoldingTheTime() {
    assertEquals(true, transcribe(wav(65.0), 35.0)["ok"])
    // 35 s lies in the second window, 30..60 s, so only windows 2 and 3 are reported.
    assertEquals(listOf(2, 3), events("onWhisperProgress").map { it["done"] })
  }

  @Test
  fun stereo44kIsMixedAndResampled() {
    // The duration must stay 3 s after the two channels are mixed and the 44100 Hz audio is
    // resampled.
    assertEquals(3.0, transcribe(wav(3.0, 44100f, 2))["durationSec"] as Double, 0.01)
  }

  @Test
  fun decoderOutputFormatIsFollowed() {
    val path = wav(3.0)
    // A decoder that upmixes the mono track to stereo and says so in its output format.
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 16384, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {
        while (input.remaining() >= 2) input.short.let { output.putShort(it).putShort(it) }
      }

      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
      }
    }))
    // The upmixed output holds twice the samples of the mono track, so the duration comes out 3 s
    // only if the stereo output format is used.
    assertEquals(3.0, transcribe(path)["durationSec"] as Double, 0.01)
  }

  @Test
  fun fileWithoutAudioTrackFails() {
    val path = File.createTempFile("video", ".mp4").path
    // The file is registered with one 16 x 16 video track and no audio track.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 16, 16), ByteArray(64))
    assertEquals("no_audio_track", transcribe(path)["error"])
  }
}
