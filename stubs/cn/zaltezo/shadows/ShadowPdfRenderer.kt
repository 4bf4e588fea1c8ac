// Stand-in for the platform PdfRenderer on the host: Robolectric has none, so this shadow of
// PdfRenderer and its Page reads and draws the document with Apache PDFBox. Only the members the
// module calls; it behaves as Android 15 (SDK 35) does. Registered in robolectric.properties.
package cn.zaltezo.shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject private lateinit var real: PdfRenderer
  private lateinit var input: ParcelFileDescriptor
  private var document: PDDocument? = null

  private fun doc() = document ?: throw IllegalStateException("Document already closed")

  /** Owns [input] from here on, as Android does: closes it on close(), or at once if it is no PDF. */
  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    this.input = input
    try {
      document = Loader.loadPDF(RandomAccessReadBuffer(FileInputStream(input.fileDescriptor)))
    } catch (e: Exception) {
      input.close()
      throw e
    }
  }

  @Implementation
  fun getPageCount(): Int = doc().numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page {
    require(index in 0 until getPageCount()) { "Invalid page index" }
    return Shadow.newInstance(PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.java), arrayOf(real, index))
  }

  @Implementation
  fun close() {
    doc().close()
    document = null
    input.close()
  }

  @Implements(PdfRenderer.Page::class)
  class ShadowPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = -1

    @Implementation
    fun __constructor__(outer: PdfRenderer, index: Int) {
      renderer = Shadow.extract(outer)
      this.index = index
    }

    private fun page() = renderer.doc().getPage(index.takeIf { it >= 0 } ?: throw IllegalStateException("Page already closed"))

    /** Size in points as Android gives it: the crop box, turned by /Rotate, cut to whole points. */
    private fun side(across: Boolean) = page().let { p -> if ((p.rotation % 180 == 0) == across) p.cropBox.width else p.cropBox.height }.toInt()

    @Implementation
    fun getWidth(): Int = side(true)

    @Implementation
    fun getHeight(): Int = side(false)

    /** With no clip and no transform (all the module passes), Android scales the page to fill the bitmap. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
      check(destClip == null && transform == null) { "destClip and transform are not in this stand-in" }
      val (w, h) = destination.width to destination.height
      val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
      val g = image.createGraphics().apply { background = Color(0, 0, 0, 0) }
      PDFRenderer(renderer.doc()).renderPageToGraphics(index, g, w / getWidth().toFloat(), h / getHeight().toFloat())
      g.dispose()
      // Replaces the bitmap's pixels, transparent where the page draws nothing. (Android draws over
      // what is there; the module's new bitmap is transparent, so it comes to the same.)
      destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {
      page()
      index = -1
    }
  }
}
