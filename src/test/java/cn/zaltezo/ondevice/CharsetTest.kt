/*
 * Checks ZaltezoOnDevice's text decoding and charset lookup, and that transcribeWav only rejects.
 */
package cn.zaltezo.ondevice

import cn.zaltezo.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CharsetTest {
  private val host = Host()

  @Test
  fun decodeTextReadsBytesInTheCharsetAndGivesEmptyOnBadInput() {
    assertEquals("你好", host.call("ZaltezoOnDevice.decodeText", "xOO6ww==", "GBK").value)
    // Input that is not base64 and an unknown charset both resolve to an empty string, not a
    // rejection.
    assertEquals("", host.call("ZaltezoOnDevice.decodeText", "%%%not base64", "GBK").value)
    assertEquals("", host.call("ZaltezoOnDevice.decodeText", "xOO6ww==", "no-such-charset").value)
  }

  @Test
  fun hasCharsetAnswersForServedAndIllegalNames() {
    // Illegal charset names answer false rather than rejecting.
    assertEquals(true, host.call("ZaltezoOnDevice.hasCharset", "GB18030").value)
    assertEquals(false, host.call("ZaltezoOnDevice.hasCharset", "not a charset!").value)
  }

  @Test
  fun transcribeWavAlwaysRejects() {
    assertEquals("WHISPER_ASYNC", host.call("ZaltezoOnDevice.transcribeWav", "/tmp/a.wav").code)
  }
}
