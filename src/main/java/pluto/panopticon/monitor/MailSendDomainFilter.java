package pluto.panopticon.monitor;

import java.util.HashSet;
import java.util.Set;

import pluto.config.eMsSystem;

/**
 * The domains that the mail.send.pause.domains setting (comma separated) lists as paused: the send
 * run does not send to them.
 */
public class MailSendDomainFilter
{
  private static Set PAUSED_DOMAINS = new HashSet();

  static
  {
    for (String domain : eMsSystem.getProperty("mail.send.pause.domains", "").split(","))
    {
      if (domain.trim().length() > 0)
      {
        PAUSED_DOMAINS.add(domain.trim());
      }
    }
  }

  public static boolean isFilterPresent()
  {
    return !PAUSED_DOMAINS.isEmpty();
  }

  public static boolean isTargetDomain(String domain)
  {
    return PAUSED_DOMAINS.contains(domain);
  }
}
