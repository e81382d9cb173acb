package pluto.reporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a failure that an operator must see: one error line in the log, with the cause.
 */
public class Reporter
{
  private final static Logger log = LoggerFactory.getLogger(Reporter.class);

  public static void report(String module, String name, String code, Throwable thw)
  {
    log.error("[" + module + "] " + name + " " + code, thw);
  }
}
