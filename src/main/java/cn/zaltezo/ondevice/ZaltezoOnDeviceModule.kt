package cn.zaltezo.ondevice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.googlecode.tesseract.android.TessBaseAPI
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset

/**
 * Expo Modules module exposing on-device capabilities:
 *   - PDF rendering via the platform-native PdfRenderer
 *   - OCR via Tesseract (loads eng + chi_sim traineddata bundled under
 *     assets/tessdata/)
 *   - Whisper transcription via WhisperEngine
 *   - charset decoding of base64-encoded bytes
 *
 * Long-running calls return Promises so they do not block the JS thread.
 */
class ZaltezoOnDeviceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZaltezoOnDevice")
    Events("onWhisperProgress", "onWhisperDone")

    /**
     * Returns the number of pages in a PDF file.
     */
    AsyncFunction("pdfPageCount") { path: String, promise: Promise ->
      try {
        val count = openRenderer(path).use { renderer -> renderer.pageCount }
        promise.resolve(count)
      } catch (e: Exception) {
        promise.reject("PDF", e.message, e)
      }
    }

    /**
     * Renders one page of a PDF at 2x scale to a PNG file at `outputPath`.
     * Resolves `true` if the page existed and the file was written, otherwise
     * `false`.
     */
    AsyncFunction("renderPdfPage") { inputPath: String, pageIndex: Int, outputPath: String, promise: Promise ->
      try {
        openRenderer(inputPath).use { renderer ->
          if (pageIndex < 0 || pageIndex >= renderer.pageCount) {
            promise.resolve(false)
            // Leaving the lambda here still closes the renderer, because use closes in finally.
            // The promise is already resolved with false, so the resolve(true) below is skipped.
            return@AsyncFunction
          }
          // PdfRenderer allows only one open page at a time; use closes it before the renderer is
          // closed.
          renderer.openPage(pageIndex).use { page ->
            val scale = 2
            val bmp = Bitmap.createBitmap(
              (page.width * scale).coerceAtLeast(1),
              (page.height * scale).coerceAtLeast(1),
              Bitmap.Config.ARGB_8888,
            )
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            val out = File(outputPath).apply { parentFile?.mkdirs() }
            // PNG is lossless, so the quality argument of 90 has no effect.
            FileOutputStream(out).use { fos ->
              bmp.compress(Bitmap.CompressFormat.PNG, 90, fos)
            }
            bmp.recycle()
          }
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("PDF_RENDER", e.message, e)
      }
    }

    /**
     * Copies the bundled traineddata files if needed, then returns true when
     * both eng and chi_sim traineddata files are present on disk.
     */
    Function("hasOcr") {
      try {
        copyTessdata()
        tessReady()
      } catch (e: Exception) {
        false
      }
    }

    /**
     * True when WhisperEngine reports its model as available.
     */
    Function("hasWhisper") {
      val ctx = appContext.reactContext ?: return@Function false
      WhisperEngine.hasModel(ctx)
    }

    /** True while a Whisper transcription is in progress. */
    Function("whisperBusy") {
      WhisperEngine.isBusy()
    }

    /** Cancels the active Whisper transcription, if any. */
    Function("cancelWhisper") {
      WhisperEngine.cancel()
      true
    }

    /**
     * Synchronously converts a base64-encoded byte stream into a JavaScript
     * string by reinterpreting those bytes through `charsetName`.
     * Returns an empty string on failure.
     */
    Function("decodeText") { base64: String, charsetName: String ->
      try {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // An unknown or illegal charset name, or bad base64, throws and ends up as "". Undecodable
        // bytes become replacement characters.
        String(bytes, Charset.forName(charsetName))
      } catch (e: Exception) {
        ""
      }
    }

    /** Returns true if the named charset is supported by the runtime. */
    Function("hasCharset") { charsetName: String ->
      try {
        // An illegal name throws instead of returning false, so it is caught here.
        Charset.isSupported(charsetName)
      } catch (e: Exception) {
        false
      }
    }

    /**
     * Runs Tesseract OCR on an image at `path` using the named language(s).
     * Common values: "eng", "chi_sim", "eng+chi_sim"; a blank value falls
     * back to "eng+chi_sim".
     * Resolves with the recognized text.
     */
    AsyncFunction("ocrImage") { path: String, language: String, promise: Promise ->
      var api: TessBaseAPI? = null
      try {
        copyTessdata()
        if (!tessReady()) {
          // copyTessdata ignores copy errors, so this check is where a missing bundled file is
          // reported.
          promise.reject("OCR_PACK", "tessdata missing", null)
          return@AsyncFunction
        }
        api = TessBaseAPI()
        val parent = tessParent()
        val langs = if (language.isBlank()) "eng+chi_sim" else language
        // A failed init returns false rather than throwing. Each language in langs needs its
        // traineddata file under tessParent().
        val ok = api.init(parent, langs)
        if (!ok) {
          promise.reject("OCR_INIT", "tesseract init failed", null)
          return@AsyncFunction
        }
        api.setImage(File(path.removePrefix("file://")))
        val text = api.utf8Text ?: ""
        promise.resolve(text)
      } catch (e: Exception) {
        promise.reject("OCR", e.message, e)
      } finally {
        // This runs on every exit, including the early returns after a failed init, and releases
        // the native Tesseract instance.
        api?.recycle()
      }
    }

    /**
     * Starts transcribing `inputPath` through WhisperEngine. Emits
     * onWhisperProgress while running and onWhisperDone when finished.
     * Resolves with the value returned by WhisperEngine.start.
     */
    AsyncFunction("startWhisper") { inputPath: String, jobId: String, resumeSec: Double, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("NO_CONTEXT", "no context", null)
        return@AsyncFunction
      }
      val started = WhisperEngine.start(
        ctx,
        inputPath.removePrefix("file://"),
        jobId,
        resumeSec,
        { sendEvent("onWhisperProgress", it) },
        { sendEvent("onWhisperDone", it) },
      )
      // This resolves as soon as the job starts. The result comes later through onWhisperDone.
      promise.resolve(started)
    }

    /**
     * Legacy entry point kept for API stability. Always rejects; callers
     * should use `startWhisper`.
     */
    AsyncFunction("transcribeWav") { path: String, promise: Promise ->
      promise.reject("WHISPER_ASYNC", "use startWhisper", null)
    }
  }

  private fun copyTessdata() {
    val appCtx = appCtx()
    // Tesseract's init takes the parent folder and looks for a "tessdata" folder inside it, so
    // this path must match tessParent().
    val tessdataDir = File(File(appCtx.filesDir, "zaltezo-tess").absolutePath, "tessdata")
    tessdataDir.mkdirs()
    val files = listOf("eng.traineddata", "chi_sim.traineddata")
    for (name in files) {
      val target = File(tessdataDir, name)
      // The copy is written to a .part file and renamed only once complete, so an existing file
      // larger than 1024 bytes is a complete copy and is kept; smaller ones are copied again.
      if (target.exists() && target.length() > 1024) continue
      try {
        val part = File(tessdataDir, "$name.part")
        appCtx.assets.open("tessdata/$name").use { input ->
          FileOutputStream(part).use { out ->
            input.copyTo(out)
          }
        }
        part.renameTo(target)
      } catch (e: Exception) {
        // file not bundled; OCR calls will report the missing pack
      }
    }
  }

  private fun appCtx(): Context {
    // Throwing here lets each caller's catch turn a missing context into false or a rejection.
    return appContext.reactContext ?: throw IllegalStateException("no context")
  }

  private fun tessParent(): String = File(appCtx().filesDir, "zaltezo-tess").absolutePath

  private fun tessReady(): Boolean {
    val tessdataDir = File(tessParent(), "tessdata")
    return File(tessdataDir, "eng.traineddata").exists() &&
      File(tessdataDir, "chi_sim.traineddata").exists()
  }

  private fun openRenderer(path: String): PdfRenderer {
    val file = File(path.removePrefix("file://"))
    val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    return try {
      PdfRenderer(fd)
    } catch (e: Exception) {
      fd.close()
      throw e
    }
  }
}
