package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Quoted-printable (RFC 2045) encoder. A line break of the input (LF or CRLF) is written as CRLF;
 * longer lines get soft breaks ("=" CRLF) so no line exceeds lineLength (76 by default). Space, tab,
 * "=", "?", "_", control and non-ASCII bytes are always written as =XX, so the output also serves
 * as the text of an RFC 2047 "Q" encoded word.
 */
public class QPEncodeOutputStream extends FilterOutputStream {
  private final static byte[] HEX = "0123456789ABCDEF".getBytes();

  private final int LINE_LENGTH;
  private int LINE_USED = 0;
  private boolean PENDING_CR = false;

  public QPEncodeOutputStream(OutputStream out) {
    this(out, 76);
  }

  public QPEncodeOutputStream(OutputStream out, int lineLength) {
    super(out);
    LINE_LENGTH = lineLength;
  }

  public void write(int b) throws IOException {
    b = b & 0xff;
    if (PENDING_CR) {
      PENDING_CR = false;
      if (b == '\n') {
        lineBreak();
        return;
      }
      encoded('\r');
    }
    if (b == '\r') {
      PENDING_CR = true;
    } else if (b == '\n') {
      lineBreak();
    } else if (b > ' ' && b < 127 && b != '=' && b != '?' && b != '_') {
      room(1);
      out.write(b);
      LINE_USED++;
    } else {
      encoded(b);
    }
  }

  public void flush() throws IOException {
    if (PENDING_CR) {
      PENDING_CR = false;
      encoded('\r');
    }
    out.flush();
  }

  private void encoded(int b) throws IOException {
    room(3);
    out.write('=');
    out.write(HEX[b >> 4]);
    out.write(HEX[b & 0x0f]);
    LINE_USED += 3;
  }

  // keeps one place free on the line for the "=" of a soft break
  private void room(int size) throws IOException {
    if (LINE_USED + size > LINE_LENGTH - 1) {
      out.write('=');
      lineBreak();
    }
  }

  private void lineBreak() throws IOException {
    out.write('\r');
    out.write('\n');
    LINE_USED = 0;
  }
}
