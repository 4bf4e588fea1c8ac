// Stand-in for the Tesseract Android binding: it hands the work to Debian's tesseract program with
// the tessdata folder that init was given.
package com.googlecode.tesseract.android

import java.io.File

class TessBaseAPI {
  private var tessdata: File? = null
  private var language = ""
  private var image: File? = null

  /** False when a language's traineddata is missing from dataPath/tessdata, as the real one does. */
  fun init(dataPath: String, language: String): Boolean {
    val dir = File(dataPath, "tessdata")
    if (language.split('+').any { !File(dir, "$it.traineddata").isFile }) return false
    tessdata = dir
    this.language = language
    return true
  }

  fun setImage(file: File) {
    image = file
  }

  val utf8Text: String?
    get() {
      val run = ProcessBuilder("tesseract", image!!.path, "stdout", "--tessdata-dir", tessdata!!.path, "-l", language)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
      val text = run.inputStream.readBytes().toString(Charsets.UTF_8)
      check(run.waitFor() == 0) { "tesseract could not read ${image!!.name}" }
      return text.trim()
    }

  fun recycle() {
    image = null
  }
}
