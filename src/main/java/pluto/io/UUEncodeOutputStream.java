package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * uuencode: "begin 644 noname", lines of up to 45 bytes (length character, then four characters per
 * three bytes), a "`" line and "end", lines ended by CRLF. flush ends the encoding, so flush only
 * after the last input.
 */
public class UUEncodeOutputStream extends FilterOutputStream {
  private final byte[] LINE = new byte[45];
  private int LINE_SIZE = 0;
  private boolean STARTED = false;

  public UUEncodeOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    if (!STARTED) {
      STARTED = true;
      text("begin 644 noname");
    }
    LINE[LINE_SIZE++] = (byte) b;
    if (LINE_SIZE == LINE.length) {
      encodeLine();
    }
  }

  public void flush() throws IOException {
    if (STARTED) {
      if (LINE_SIZE > 0) {
        encodeLine();
      }
      text("`");
      text("end");
      STARTED = false;
    }
    out.flush();
  }

  private void encodeLine() throws IOException {
    out.write(sign(LINE_SIZE));
    for (int i = 0; i < LINE_SIZE; i += 3) {
      int b0 = LINE[i] & 0xff;
      int b1 = (i + 1 < LINE_SIZE) ? LINE[i + 1] & 0xff : 0;
      int b2 = (i + 2 < LINE_SIZE) ? LINE[i + 2] & 0xff : 0;
      out.write(sign(b0 >> 2));
      out.write(sign(((b0 << 4) | (b1 >> 4)) & 0x3f));
      out.write(sign(((b1 << 2) | (b2 >> 6)) & 0x3f));
      out.write(sign(b2 & 0x3f));
    }
    out.write('\r');
    out.write('\n');
    LINE_SIZE = 0;
  }

  private static int sign(int value) {
    return (value == 0) ? '`' : value + ' ';
  }

  private void text(String line) throws IOException {
    out.write(line.getBytes());
    out.write('\r');
    out.write('\n');
  }
}
