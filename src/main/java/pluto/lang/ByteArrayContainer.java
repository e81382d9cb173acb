/*
 * Hands out reusable byte arrays, new 8192-byte ones when the pool is empty.
 */
package pluto.lang;

import java.util.LinkedList;

/**
 * Pool of 8 KB read buffers.
 */
public class ByteArrayContainer
{
  private final static int BUFFER_SIZE = 8192;
  private final static LinkedList<byte[]> POOL = new LinkedList<byte[]>();

  public static byte[] getInstance()
  {
    synchronized (POOL)
    {
      if (!POOL.isEmpty())
      {
        return POOL.removeFirst();
      }
    }
    return new byte[BUFFER_SIZE];
  }

  public static void recycleInstance(byte[] buffer)
  {
    if (buffer == null)
    {
      return;
    }
    synchronized (POOL)
    {
      // The array is pooled as given, neither cleared nor size-checked, so a later getInstance may
      // return old bytes or another size.
      POOL.addLast(buffer);
    }
  }
}
