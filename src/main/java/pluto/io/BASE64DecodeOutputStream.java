/*
 * Decodes BASE64 text as it is written. Spaces, tabs and line breaks are dropped, the remaining
 * characters are gathered four at a time, and each full group is decoded by BASE64.decode_sep into
 * the buffered stream beneath. Every write path funnels through write(int). flush decodes whatever
 * characters are still held before flushing downstream, so a trailing group is only emitted on
 * flush or close.
 */
package pluto.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pluto.util.convert.BASE64;

public class BASE64DecodeOutputStream extends BufferedOutputStream {
  private static final int BLANK = ' ';
  private static final int TAB   = '\t';
  private static final int CR    = '\r';
  private static final int LF    = '\n';

  /**
   * Holds the characters of the group being gathered; ENC_SRC_BUFFER_SIZE counts how many are
   * filled, 0 to 3 between calls.
   */
  private byte[] ENC_SRC_BUFFER    = new byte[4];
  /**
   * Receives the decoded bytes of one group; decode_sep's return value says how many are valid.
   */
  private byte[] ENC_TARGET_BUFFER = new byte[3];
  private int ENC_SRC_BUFFER_SIZE;

  public BASE64DecodeOutputStream(OutputStream out) {
    this(out, 1024);
  }
    
  public BASE64DecodeOutputStream(OutputStream out, int size) {
    super(out, size);
  }
    
  /**
   * Each byte goes through write(int) so bulk writes get the same whitespace filtering and
   * grouping.
   */
  public synchronized void write(byte b[], int off, int len) throws IOException {
    for(int index = 0;index < len;index++) {
      write(b[off + index]);
    }
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }
  
  public synchronized void write(int b) throws IOException {
    if (   (b == BLANK) || (b == TAB)
        || (b == CR) || (b == LF)) return;

    ENC_SRC_BUFFER[ENC_SRC_BUFFER_SIZE++] = (byte) b;

    // Writing 'QU JD' completes a group on the fourth kept character, 'D', and decodes it.
    if (ENC_SRC_BUFFER_SIZE == 4) {
      decode();
      ENC_SRC_BUFFER_SIZE = 0;
    }
  }

  public synchronized void flush() throws IOException {
    if (ENC_SRC_BUFFER_SIZE > 0) {
      decode();
      ENC_SRC_BUFFER_SIZE = 0;
    }
    super.flush();
  }

  /**
   * super.write puts decoded bytes straight into BufferedOutputStream's buffer, bypassing this
   * class's filtering write(int).
   */
  private void decode() throws IOException {
    int count = BASE64.decode_sep(ENC_SRC_BUFFER, ENC_TARGET_BUFFER);
    for(int i = 0; i < count; i++) {
      super.write(ENC_TARGET_BUFFER[i]);
    }
  }

}
