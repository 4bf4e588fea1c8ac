/*
 * Builds a two-page PDF with PDFBox and checks the module's page count, rendering and errors,
 * which run on the PdfRenderer shadow.
 */
package cn.zaltezo.ondevice

import cn.zaltezo.Host
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfTest {
  @get:Rule val tmp = TemporaryFolder()
  private val host = Host()

  /** Page 1 is 200 x 100 pt and blank; page 2 is 120 x 160 pt with a red box at x 20..60, y 90..140 pt from the top. */
  private val pdf by lazy {
    tmp.newFile("two.pdf").also { f ->
      PDDocument().use { d ->
        d.addPage(PDPage(PDRectangle(200f, 100f)))
        val p = PDPage(PDRectangle(120f, 160f)).also(d::addPage)
        // PDF y runs up from the bottom: the box spans y 20..70 on a 160 pt page, so 90..140 from
        // the top.
        PDPageContentStream(d, p).use { it.setNonStrokingColor(1f, 0f, 0f); it.addRect(20f, 20f, 40f, 50f); it.fill() }
        d.save(f)
      }
    }.path
  }

  private val RED = 0xFFFF0000.toInt()

  private fun render(page: Int, png: File) = host.call("ZaltezoOnDevice.renderPdfPage", pdf, page, png.path)

  @Test
  fun countsPages() = assertEquals(2, host.call("ZaltezoOnDevice.pdfPageCount", pdf).value)

  @Test
  fun rendersThePageAtTwiceItsSizeToPng() {
    // Page indexes start at 0, so render(1) draws page 2; the out folder is not made beforehand.
    val png = File(tmp.root, "out/p2.png")
    assertEquals(true, render(1, png).value)
    val b = ImageIO.read(png)
    // Twice 120 x 160 pt gives 240 x 320 px.
    assertEquals(240 to 320, b.width to b.height)
    // Pixel (80, 230) is (40, 115) pt, inside the box; (200, 40) is (100, 20) pt, outside it.
    assertEquals(RED, b.getRGB(80, 230))
    assertNotEquals(RED, b.getRGB(200, 40))
  }

  @Test
  fun pageOutOfRangeResolvesFalseAndWritesNothing() {
    // -1 and 2 both fall outside the indexes 0..1.
    for (page in listOf(-1, 2)) {
      val png = File(tmp.root, "$page.png")
      assertEquals(false, render(page, png).value)
      assertFalse(png.exists())
    }
  }

  @Test
  fun missingFileRejects() {
    val none = File(tmp.root, "none.pdf").path
    assertEquals("PDF", host.call("ZaltezoOnDevice.pdfPageCount", none).code)
    assertEquals("PDF_RENDER", host.call("ZaltezoOnDevice.renderPdfPage", none, 0, File(tmp.root, "n.png").path).code)
  }
}
