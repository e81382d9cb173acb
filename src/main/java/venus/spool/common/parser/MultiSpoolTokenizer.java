package venus.spool.common.parser;

import pluto.util.StringUtil;

/**
 * Splits a bundle of spool lines joined by a delimiter. The domain of the bundle is the domain of
 * its first line's address.
 */
public class MultiSpoolTokenizer
{
  private String DELIM = null;
  private String TARGET = null;
  private int POSITION = 0;

  public MultiSpoolTokenizer(String delim)
  {
    DELIM = delim;
  }

  public void parse(String target)
  {
    TARGET = target;
    POSITION = 0;
  }

  public boolean hasMoreTokens()
  {
    return(POSITION <= TARGET.length());
  }

  public String nextToken()
  {
    int idx = TARGET.indexOf(DELIM, POSITION);
    if (idx < 0)
    {
      idx = TARGET.length();
    }
    String token = TARGET.substring(POSITION, idx);
    POSITION = idx + DELIM.length();
    return(token);
  }

  /**
   * @return the lower-cased domain of the first line, or null when it has no address
   */
  public String getDomain()
  {
    int end = TARGET.indexOf(SpoolAnalyzer.DELIM);
    // the address is the first field; after "<TMS_DECRYPT>" it is still the part after the last '@'
    String domain = StringUtil.getDomain(end < 0 ? TARGET : TARGET.substring(0, end));
    return(domain == null ? null : domain.toLowerCase());
  }
}
