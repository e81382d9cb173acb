package moon.logprocess.updator;

import java.util.Hashtable;

/**
 * What one connection cycle counted for one domain on one day: per send type and result code,
 * the number of records and their summed DELAY.
 */
public class DomainUpdateBean
{
  public String    DOMAIN    = null;
  public String    YYYYMMDD  = null;
  public String    SERVER_ID = null;

  /** send type -> (result code -> long[] {count, summed delay}) */
  public Hashtable COUNT     = new Hashtable();

  public DomainUpdateBean(String domain, String yyyymmdd)
  {
    DOMAIN = domain;
    YYYYMMDD = yyyymmdd;
  }

  public void addCodeCnt(String type, String code)
  {
    get(type, code)[0]++;
  }

  /**
   * A DELAY that is not a number adds nothing.
   */
  public void addDur(String type, String code, String delay)
  {
    try
    {
      get(type, code)[1] += Long.parseLong(delay);
    } catch (NumberFormatException ignore)
    {
    }
  }

  protected long[] get(String type, String code)
  {
    Hashtable codes = (Hashtable) COUNT.get(type);
    if (codes == null)
    {
      codes = new Hashtable();
      COUNT.put(type, codes);
    }
    long[] cnt = (long[]) codes.get(code);
    if (cnt == null)
    {
      cnt = new long[2];
      codes.put(code, cnt);
    }
    return cnt;
  }
}
