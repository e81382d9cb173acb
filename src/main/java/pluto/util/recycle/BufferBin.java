package pluto.util.recycle;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue of spool bundles shared by the actors of one pool.
 */
public class BufferBin
{
  private final static Logger log = LoggerFactory.getLogger(BufferBin.class);

  // popup waits this long (ms) for a bundle before it returns null
  protected final static long POPUP_WAIT = 1000;

  protected String name = null;

  protected LinkedList<Object> BUFFER = new LinkedList<Object>();

  public String getName()
  {
    return name;
  }

  /**
   * Adds a bundle and wakes one waiting actor.
   */
  public synchronized void push(Object bundle)
  {
    BUFFER.addLast(bundle);
    notify();
  }

  /**
   * Waits a short while for a bundle.
   * @return the bundle, or null when none came
   */
  public synchronized Object popup()
  {
    if (BUFFER.isEmpty())
    {
      try
      {
        wait(POPUP_WAIT);
      }
      catch(InterruptedException e)
      {
        return(null);
      }
    }
    return(popupNoWait());
  }

  public synchronized Object popupNoWait()
  {
    return(BUFFER.isEmpty() ? null : BUFFER.removeFirst());
  }

  public synchronized int getBufferSize()
  {
    return(BUFFER.size());
  }

  /**
   * Called by an actor that ends.
   */
  public void destroy(Bufferable actor)
  {
    log(actor.toString().concat(" is removed"));
  }

  public void log(String msg)
  {
    log.info("[{}] {}",name,msg);
  }
}
