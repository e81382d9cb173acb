package pluto.lang;

import java.util.Properties;

/**
 * Settings read often by the sender, taken from the settings once at the start.
 */
public class eMsLocale
{
  public static String   FILE_SYSTEM_IN_CHAR_SET       = "UTF-8";
  public static boolean  MGS_FLAG                      = false;
  public static long     OUT_OF_MEMORY_ERROR_INTERVAL  = 60000;
  public static String   RSET_HELO_RESEND_DOMAIN       = "";
  public static String[] SMTP_LOCAL_HOST               = { "localhost" };

  /**
   * Called by the start with the settings. smtp.local.host may list several names separated by ",".
   * Callers test rset.helo.resend.domain with indexOf(domain) > 0, so it is held with a space before
   * and after the list.
   */
  public static void load(Properties settings)
  {
    FILE_SYSTEM_IN_CHAR_SET = settings.getProperty("file.system.charset", "UTF-8");
    MGS_FLAG = "true".equalsIgnoreCase(settings.getProperty("mgs.flag", "false").trim());
    OUT_OF_MEMORY_ERROR_INTERVAL = Long.parseLong(settings.getProperty("out.of.memory.error.interval", "60000").trim());
    RSET_HELO_RESEND_DOMAIN = " ".concat(settings.getProperty("rset.helo.resend.domain", "")).concat(" ");
    SMTP_LOCAL_HOST = settings.getProperty("smtp.local.host", "localhost").trim().split("\\s*,\\s*");
  }
}
