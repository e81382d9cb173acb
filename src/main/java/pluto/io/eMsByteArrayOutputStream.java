/*
 * Reuses in-memory byte buffers through a static pool with no size limit; getInstance returns a
 * pooled stream or makes a new 8192-byte one.
 */
package pluto.io;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * ByteArrayOutputStream kept in a pool: getInstance takes one, recycleInstance empties it and puts
 * it back.
 */
public class eMsByteArrayOutputStream extends ByteArrayOutputStream {
  private final static LinkedList<eMsByteArrayOutputStream> POOL = new LinkedList<eMsByteArrayOutputStream>();

  public eMsByteArrayOutputStream() {
    super(8192);
  }

  public static eMsByteArrayOutputStream getInstance() {
    synchronized (POOL) {
      if (!POOL.isEmpty()) {
        return POOL.removeFirst();
      }
    }
    return new eMsByteArrayOutputStream();
  }

  public static void recycleInstance(eMsByteArrayOutputStream instance) {
    if (instance == null) {
      return;
    }
    // reset rewinds the count but keeps the grown array, so a reused stream starts empty with its
    // old capacity.
    instance.reset();
    synchronized (POOL) {
      POOL.addLast(instance);
    }
  }
}
