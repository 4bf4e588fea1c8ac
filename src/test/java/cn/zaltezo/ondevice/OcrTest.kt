package cn.zaltezo.ondevice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import cn.zaltezo.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OcrTest {
  private val host = Host()

  private fun image(text: String): String {
    // A 900 x 160 white image with 64 px anti-aliased black text, saved to a temp PNG whose path
    // is returned.
    val bmp = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888)
    Canvas(bmp).apply {
      drawColor(Color.WHITE)
      drawText(text, 40f, 105f, Paint().apply { textSize = 64f; isAntiAlias = true })
    }
    return File.createTempFile("ocr", ".png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
  }

  @Test
  fun hasOcrUnpacksTessdataAndOcrReadsEnglish() {
    assertEquals(true, host.call("ZaltezoOnDevice.hasOcr").value)
    assertEquals("Hello OCR 2026", host.call("ZaltezoOnDevice.ocrImage", image("Hello OCR 2026"), "eng").value)
  }

  @Test
  fun blankLanguageUsesEnglishAndChinese() {
    val text = host.call("ZaltezoOnDevice.ocrImage", "file://" + image("你好世界 Zaltezo"), "").value as String
    assertEquals("你好世界Zaltezo", text.replace(" ", ""))
  }

  @Test
  fun languageWithoutTraineddataRejects() {
    assertEquals("OCR_INIT", host.call("ZaltezoOnDevice.ocrImage", image("Hello"), "deu").code)
  }
}
