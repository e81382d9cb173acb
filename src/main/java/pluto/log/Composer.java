package pluto.log;

import java.util.Properties;

/**
 * The fields of one result record. One instance is shared; callers fill it and hand it to
 * SmtpLogger.put while holding getLock().
 */
public class Composer
{
  private final static Composer INSTANCE = new Composer();

  private final Properties FIELDS = new Properties();
  private final Object LOCK = new Object();

  public static Composer getComposerInstance()
  {
    return INSTANCE;
  }

  public Object getLock()
  {
    return LOCK;
  }

  public void setProperty(String key, String value)
  {
    if (value == null)
    {
      FIELDS.remove(key);
    } else
    {
      FIELDS.setProperty(key, value);
    }
  }

  public String getProperty(String key)
  {
    return FIELDS.getProperty(key);
  }

  public void clear()
  {
    FIELDS.clear();
  }
}
