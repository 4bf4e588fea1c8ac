// Stand-in for the platform PdfRenderer on the host: Robolectric has none, so this shadow of
// PdfRenderer and its Page reads and draws the document with Apache PDFBox. Registered in
// robolectric.properties.
package cn.zaltezo.shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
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
  private var document: PDDocument? = null
  private var openPage: Int? = null

  private fun doc() = document ?: throw IllegalStateException("Already closed")

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    document = Loader.loadPDF(RandomAccessReadBuffer(FileInputStream(input.fileDescriptor)))
  }

  @Implementation
  fun getPageCount(): Int = doc().numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page {
    require(index in 0 until getPageCount()) { "Invalid page index" }
    check(openPage == null) { "Current page not closed" }
    openPage = index
    return Shadow.newInstance(
      PdfRenderer.Page::class.java,
      arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType),
      arrayOf(real, index),
    )
  }

  @Implementation
  fun close() {
    document?.close()
    document = null
  }

  @Implements(PdfRenderer.Page::class)
  class ShadowPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(outer: PdfRenderer, index: Int) {
      renderer = Shadow.extract(outer)
      this.index = index
    }

    private fun box() = renderer.doc().getPage(index).cropBox

    /** Width in points, as Android gives it. */
    @Implementation
    fun getWidth(): Int = Math.round(box().width)

    @Implementation
    fun getHeight(): Int = Math.round(box().height)

    /** Draws the page scaled to fill the bitmap. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
      val image = PDFRenderer(renderer.doc()).renderImage(
        index, destination.width / box().width, org.apache.pdfbox.rendering.ImageType.ARGB,
      )
      val w = minOf(image.width, destination.width)
      val h = minOf(image.height, destination.height)
      destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {
      renderer.openPage = null
    }
  }
}
