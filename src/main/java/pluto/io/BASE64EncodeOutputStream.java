package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pluto.util.convert.BASE64;

/**
 * BASE64 (RFC 2045) encoder. Lines are broken with CRLF after lineLength characters (76 by
 * default); flush writes the last group with "=" padding, so flush only after the last input.
 */
public class BASE64EncodeOutputStream extends FilterOutputStream {
  private final int LINE_LENGTH;
  private final byte[] GROUP = new byte[3];
  private int GROUP_SIZE = 0;
  private int LINE_USED = 0;

  public BASE64EncodeOutputStream(OutputStream out) {
    this(out, 76);
  }

  public BASE64EncodeOutputStream(OutputStream out, int lineLength) {
    super(out);
    LINE_LENGTH = lineLength;
  }

  public void write(int b) throws IOException {
    GROUP[GROUP_SIZE++] = (byte) b;
    if (GROUP_SIZE == 3) {
      encode();
    }
  }

  public void flush() throws IOException {
    if (GROUP_SIZE > 0) {
      encode();
    }
    out.flush();
  }

  private void encode() throws IOException {
    if (LINE_USED + 4 > LINE_LENGTH) {
      out.write('\r');
      out.write('\n');
      LINE_USED = 0;
    }
    int bits = ((GROUP[0] & 0xff) << 16) | ((GROUP_SIZE > 1 ? GROUP[1] & 0xff : 0) << 8) | (GROUP_SIZE > 2 ? GROUP[2] & 0xff : 0);
    for (int i = 0; i < 4; i++) {
      out.write(i <= GROUP_SIZE ? BASE64.ALPHABET.charAt((bits >> (18 - 6 * i)) & 0x3f) : '=');
    }
    LINE_USED += 4;
    GROUP_SIZE = 0;
  }
}
