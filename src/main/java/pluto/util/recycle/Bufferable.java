package pluto.util.recycle;

/**
 * An object that takes its work from a BufferBin and goes back to it when it ends.
 */
public interface Bufferable
{
  public void setBufferBin(BufferBin bin);

  public void clean();

  public void destroy();
}
