package pluto.mail.mx;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.mail.mx.exception.NameNotKnownException;

/**
 * Looks up the mail hosts of a domain with a DNS MX query to the server named by the dns.server
 * setting (e.g. dns://127.0.0.1:5300). A domain without an MX record is its own mail host. The
 * answers (addresses, or an unknown name) are kept for the life of the process.
 */
public class LookupCacheManager
{
  private final static Logger log = LoggerFactory.getLogger(LookupCacheManager.class);

  // domain -> String[] addresses in MX preference order, or the NameNotKnownException
  private static Map<String,Object> CACHE = new ConcurrentHashMap<String,Object>();

  /**
   * @return null when the domain has a mail host, else why not (a NameNotKnownException for an
   *         unknown name)
   */
  public static Throwable isInvalidDomain(String domain)
  {
    try
    {
      getMXRecords(domain);
      return(null);
    }
    catch(Throwable e)
    {
      return(e);
    }
  }

  /**
   * @return the addresses of the domain's mail hosts, best first
   */
  public static String[] getMXRecords(String domain) throws Exception
  {
    domain = domain.toLowerCase();
    Object cached = CACHE.get(domain);
    if (cached == null)
    {
      try
      {
        cached = lookup(domain);
      }
      catch(NameNotKnownException e)
      {
        cached = e;
      }
      CACHE.put(domain, cached);
    }
    if (cached instanceof NameNotKnownException)
    {
      throw (NameNotKnownException) cached;
    }
    return((String[]) cached);
  }

  private static String[] lookup(String domain) throws Exception
  {
    Hashtable<String,String> env = new Hashtable<String,String>();
    env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
    env.put("java.naming.provider.url", eMsSystem.getProperty("dns.server", "dns://127.0.0.1:53"));
    DirContext ctx = new InitialDirContext(env);
    try
    {
      // preference -> host names; the same preference keeps the answer's order
      TreeMap<Integer,List<String>> hosts = new TreeMap<Integer,List<String>>();
      Attribute mx = attribute(ctx, domain, "MX");
      if (mx != null)
      {
        NamingEnumeration<?> values = mx.getAll();
        while (values.hasMore())
        {
          String[] record = values.next().toString().trim().split("\\s+");
          hosts.computeIfAbsent(Integer.valueOf(record[0]), k -> new ArrayList<String>()).add(record[1]);
        }
      }
      else
      {
        hosts.computeIfAbsent(Integer.valueOf(0), k -> new ArrayList<String>()).add(domain);
      }
      List<String> addresses = new ArrayList<String>();
      for (List<String> list : hosts.values())
      {
        for (String host : list)
        {
          Attribute a = attribute(ctx, host, "A");
          if (a != null)
          {
            addresses.add(a.get().toString());
          }
        }
      }
      if (addresses.isEmpty())
      {
        throw new NameNotKnownException(domain);
      }
      if (log.isDebugEnabled())
      {
        log.debug("MX of {}: {}", domain, addresses);
      }
      return(addresses.toArray(new String[addresses.size()]));
    }
    finally
    {
      ctx.close();
    }
  }

  /**
   * @return the record of the type, or null when the name has none or is unknown
   */
  private static Attribute attribute(DirContext ctx, String name, String type) throws Exception
  {
    try
    {
      Attributes attrs = ctx.getAttributes(name, new String[] { type });
      return(attrs.get(type));
    }
    catch(NameNotFoundException e)
    {
      return(null);
    }
  }
}
