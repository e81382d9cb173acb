package jupiter.common.pool;

import java.util.HashMap;
import java.util.Map;

import jupiter.mass.actor.AbstractBufferedCommunicationActor;

/**
 * Gathers the spools of one domain into bundles joined by "&lt;*&gt;", at most
 * AbstractBufferedCommunicationActor.RCPT_CONTAIN_LIMIT spools to a bundle, and queues a bundle
 * when it is full. flush queues the partial ones.
 */
public class FixedDomainBufferedAgentPool extends BufferedAgentPool
{
  private final static String DELIM = "<*>";

  // domain -> partial bundle and the number of spools in it
  private Map<String,StringBuilder> BUNDLE_MAP = new HashMap<String,StringBuilder>();
  private Map<String,Integer> COUNT_MAP = new HashMap<String,Integer>();

  @Override
  public void registSpool(String domain, String spool)
  {
    synchronized(BUNDLE_MAP)
    {
      StringBuilder bundle = BUNDLE_MAP.get(domain);
      int count = 0;
      if (bundle == null)
      {
        bundle = new StringBuilder(1024);
        BUNDLE_MAP.put(domain, bundle);
      }
      else
      {
        count = COUNT_MAP.get(domain).intValue();
        bundle.append(DELIM);
      }
      bundle.append(spool);
      count++;
      if (count < AbstractBufferedCommunicationActor.RCPT_CONTAIN_LIMIT)
      {
        COUNT_MAP.put(domain, Integer.valueOf(count));
        return;
      }
      BUNDLE_MAP.remove(domain);
      COUNT_MAP.remove(domain);
      push(bundle.toString());
    }
  }

  @Override
  protected void flush()
  {
    synchronized(BUNDLE_MAP)
    {
      for (StringBuilder bundle : BUNDLE_MAP.values())
      {
        push(bundle.toString());
      }
      BUNDLE_MAP.clear();
      COUNT_MAP.clear();
    }
  }
}
