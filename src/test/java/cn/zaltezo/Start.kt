/*
 * Runs the app's Expo modules on the JVM under Robolectric. Host instantiates each module class
 * listed in expo-module.config.json with one shared AppContext and records every event they send;
 * call resolves a "Module.function" name to a definition, passes it a Settled promise and drives
 * run, which idles the main looper and sets up any activity started meanwhile. registerWav feeds
 * WAV samples to the shadow MediaExtractor and MediaCodec. Start reads the call and its JSON args
 * from system properties and prints the outcome and the events.
 */
package cn.zaltezo

import android.app.Activity
import android.media.MediaFormat
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The Expo host's part, as the app would do it: loads the modules that expo-module.config.json
 * lists, hands them an AppContext with a Robolectric activity, calls their functions with JS values,
 * runs the main looper and starts the activities a call started.
 */
class Host(
  activity: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get(),
  private val listener: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val app = RuntimeEnvironment.getApplication()!!
  val events = java.util.Collections.synchronizedList(ArrayList<Pair<String, Map<String, Any?>>>())
  val modules: Map<String, ModuleDefinition>

  init {
    // Every event any module sends is appended to events first and then passed to listener.
    val context = AppContext(app, activity) { name, body -> events += name to body; listener(name, body) }
    // Read relative to the working directory; each listed class needs a no-argument constructor,
    // and if two definitions share a name, associateBy keeps the last.
    val list = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    modules = (0 until list.length()).map {
      (Class.forName(list.getString(it)).getDeclaredConstructor().newInstance() as Module).apply { appContext = context }.definition()
    }.associateBy { it.name }
  }

  class Settled : Promise {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      done = true
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      this.code = code
      this.message = message
      done = true
    }
  }

  /** Calls "Module.function" and runs the app until the promise settles. */
  fun call(function: String, vararg args: Any?): Settled {
    // Takes the text before and after the first dot; a name without a dot throws
    // IndexOutOfBoundsException, and text after a second dot is ignored.
    val (module, name) = function.split('.')
    return Settled().also {
      modules.getValue(module).call(name, args.toList(), it)
      run { it.done }
    }
  }

  /** Runs the main looper, and the activities started meanwhile, until [done] holds (3 minutes at most). */
  fun run(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 180_000
    // On timeout it just returns, so the promise stays unsettled, with value and code both null.
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      val started = shadowOf(app).nextStartedActivity
      // Each started activity is built with its intent and taken through setup, so its onCreate
      // runs inside the loop.
      if (started == null) Thread.sleep(10)
      else Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup()
    }
  }

  companion object {
    /** Registers a WAV file's PCM as a track with MediaExtractor, and a pass-through audio/raw decoder. */
    fun registerWav(file: File) {
      val input = AudioSystem.getAudioInputStream(file)
      val f = input.format
      // Converts to signed 16-bit little-endian PCM at the file's own rate and channel count.
      val pcm = AudioSystem.getAudioInputStream(AudioFormat(f.sampleRate, 16, f.channels, true, false), input).readAllBytes()
      val samples = ByteBuffer.allocate(pcm.size).order(ByteOrder.nativeOrder())
      ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { while (it.hasRemaining()) samples.putShort(it.get()) }
      val format = MediaFormat.createAudioFormat("audio/raw", f.sampleRate.toInt(), f.channels)
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, samples.array())
      // A decoder that copies each input buffer to its output unchanged, with 8192-byte buffers.
      ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
    }
  }
}

/** The start: mvn -q test -Dtest=Start -Dcall=Module.function -Dargs='[JSON args]' */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val function = System.getProperty("call") ?: error("give -Dcall=Module.function")
    val json = JSONArray(System.getProperty("args") ?: "[]")
    // JSON null becomes Kotlin null; other values keep their org.json types.
    val args = (0 until json.length()).map { json.get(it).takeUnless { v -> v == JSONObject.NULL } }
    val host = Host { name, body -> println("event $name ${JSONObject.wrap(body)}") }
    // For startWhisper the first argument is taken as a WAV path and registered before the call,
    // so the module's extractor finds it.
    if (function.endsWith(".startWhisper")) Host.registerWav(File(args[0] as String))
    val result = host.call(function, *args.toTypedArray())
    if (result.code != null) println("rejected ${result.code}: ${result.message}")
    else println("resolved ${JSONObject.wrap(result.value).let { if (it is String) JSONObject.quote(it) else it }}")
    // Only a started transcription waits, until its onWhisperDone event arrives, so the progress
    // events get printed too.
    if (function.endsWith(".startWhisper") && result.value == true) host.run { host.events.any { it.first == "onWhisperDone" } }
  }
}
