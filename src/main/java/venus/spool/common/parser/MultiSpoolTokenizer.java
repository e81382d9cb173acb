package venus.spool.common.parser;

/**
 * Splits a bundle of spool lines joined by a delimiter. The domain of the bundle is the domain of
 * its first line's address: the first field, or its part after "&lt;TMS_DECRYPT&gt;".
 */
public class MultiSpoolTokenizer
{
  private final static String DECRYPT_MARK = "<TMS_DECRYPT>";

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
    int end = TARGET.indexOf("|");
    String address = end < 0 ? TARGET : TARGET.substring(0, end);
    int idx = address.indexOf(DECRYPT_MARK);
    if (idx >= 0)
    {
      address = address.substring(idx + DECRYPT_MARK.length());
    }
    idx = address.lastIndexOf("@");
    if (idx < 0)
    {
      return(null);
    }
    return(address.substring(idx + 1).trim().toLowerCase());
  }
}
