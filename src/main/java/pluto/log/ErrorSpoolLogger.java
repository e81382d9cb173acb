package pluto.log;

/**
 * Writes spool lines that could not be sent to the ErrorSpoolLogger channel.
 */
public class ErrorSpoolLogger
{
  public static void put(String line)
  {
    LogChannel.put("ErrorSpoolLogger", line);
  }
}
