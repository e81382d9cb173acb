/*
 * Checks the mail conversion helpers against JDK encoders: MIME body and header text, Shift_JIS to
 * JIS conversion, subject folding, the Base64 output streams and the tracking-info codec. Each
 * expected value is either built with java.util.Base64 or Charset encoders, or shown
 * round-tripping through the matching decoder.
 */
package pluto.util.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.Test;

import pluto.io.BASE64DecodeOutputStream;
import pluto.io.BASE64EncodeOutputStream;

class ConvertorTest
{
  @Test
  void mimeTextOfBodyAndHeader() throws Exception
  {
    // With these arguments the body comes back quoted-printable. The UTF-8 bytes C3 A9 of é become
    // =C3=A9, a space becomes =20 and the bare LF becomes CRLF.
    assertEquals("h=C3=A9llo=20w=C3=B6rld\r\nline", MimeConvertor.getMimeText("h\u00e9llo w\u00f6rld\nline", "UTF-8", "UTF-8", (short) 2, false));

    // a Shift_JIS subject for an ISO-2022-JP header goes through sjis2jis
    String text = "ab\u65e5\u672c\u8a9ecd";
    // The expected header is one B-encoded word wrapping the JDK's ISO-2022-JP bytes of the same
    // text.
    assertEquals("=?ISO-2022-JP?B?" + Base64.getEncoder().encodeToString(text.getBytes("ISO-2022-JP")) + "?=",
        MimeConvertor.getMimeText(text, "Shift_JIS", "ISO-2022-JP", (short) 1, true));
    ByteArrayOutputStream jis = new ByteArrayOutputStream();
    // The input mixes a kanji, half-width katakana and ASCII, and the JIS output must decode back
    // to exactly that text.
    MimeConvertor.sjis2jis("\u65e5\uff76\uff80\uff76\uff85a".getBytes("Shift_JIS"), jis);
    assertEquals("\u65e5\uff76\uff80\uff76\uff85a", jis.toString("ISO-2022-JP"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MimeConvertor.putSubjectToStream(out, "0123456789abcdefghijklmnopqrstuvwxyz\u00e9\u00e9\u00e9\u00e9", "UTF-8", "UTF-8", true);
    // Folded encoded words are separated by CRLF plus a space, so splitting on that yields the
    // three words.
    String[] words = out.toString(StandardCharsets.US_ASCII).split("\r\n ");
    assertEquals(3, words.length);
    // The substring drops the 10-character prefix "=?UTF-8?B?" and the closing "?=", leaving the
    // Base64 payload of the second word.
    assertEquals("fghijklmnopqrst", new String(Base64.getDecoder().decode(words[1].substring(10, words[1].length() - 2)), StandardCharsets.UTF_8));
  }

  @Test
  void base64DecodeStreamReadsWhatEncodeStreamWrote() throws Exception
  {
    byte[] data = new byte[301];
    // The fixed seed 7 makes the 301 bytes the same on every run.
    new Random(7).nextBytes(data);
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    OutputStream encoder = new BASE64EncodeOutputStream(encoded);
    encoder.write(data);
    encoder.flush();
    // 301 bytes encode to 404 characters ending in "==". In MIME layout that is five 76-character
    // lines plus one of 24, joined by CRLF with no trailing break.
    assertEquals(Base64.getMimeEncoder().encodeToString(data), encoded.toString(StandardCharsets.US_ASCII));

    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    OutputStream decoder = new BASE64DecodeOutputStream(decoded);
    // The decoder gets the whole MIME text, CRLFs included, and after flush must give back the
    // original bytes.
    decoder.write(encoded.toByteArray());
    decoder.flush();
    assertArrayEquals(data, decoded.toByteArray());
  }

  @Test
  void trackingInfoEncodeAndDecode()
  {
    String mailId = TrackingInfoConvertor.enc_MAIL_ID("123");
    // The expected value is the Base64 form of the text that the next assertion decodes it to.
    assertEquals("UE9TVF9JRD0xMjM=", mailId);
    assertEquals("POST_ID=123", TrackingInfoConvertor.decode(mailId));
    assertEquals("M_ID=u1", TrackingInfoConvertor.decode(TrackingInfoConvertor.encode("M_ID=u1")));
    // Input that is not valid Base64 comes back unchanged instead of raising an error.
    assertEquals("not base64", TrackingInfoConvertor.decode("not base64"));
  }
}
