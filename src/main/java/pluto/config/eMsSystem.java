package pluto.config;

import java.util.Properties;

/**
 * The settings of the program (conf/ems.properties), loaded once at the start.
 */
public class eMsSystem
{
  private static Properties SETTINGS = new Properties();

  /**
   * Replaces the settings.
   */
  public static void load(Properties settings)
  {
    SETTINGS = settings;
  }

  public static String getProperty(String key)
  {
    return SETTINGS.getProperty(key);
  }

  public static String getProperty(String key, String def)
  {
    return SETTINGS.getProperty(key, def);
  }
}
