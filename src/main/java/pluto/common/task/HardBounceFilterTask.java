/*
 * Keeps an in-memory set of hard-bounced addresses for checkErrEmail. Each run of execute reads
 * the whole list with one query, decrypts entries stored encrypted, builds a new table and then
 * swaps the static reference, so lookups see either the old list or the new one in full, never a
 * half-filled one. The query text is read once when the class loads.
 */
package pluto.common.task;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;

/**
 * Scheduled task that reloads the hard-bounced addresses from the hard-bounce summary table into a
 * shared table read by checkErrEmail.
 */
public class HardBounceFilterTask extends Task
{
  private final static Logger log = LoggerFactory.getLogger(HardBounceFilterTask.class);

  private static String QUERY_SELECT_HARDBOUNCE_LIST = null;
  private static Hashtable HT_HARDBOUNCE_LIST = new Hashtable();

  static
  {
    try
    {
      // If reading the query throws, the error is logged and the process exits with status 1.
      QUERY_SELECT_HARDBOUNCE_LIST = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_SELECT_HARDBOUNCE_LIST");
    }
    catch (Exception e)
    {
      log.error("Exception", e);
      System.exit(1);
    }
  }

  protected eMsConnection EMS_CONNECTION = null;
  protected eMsStatement __SELECT_STATEMENT__ = null;

  public HardBounceFilterTask()
  {
    setName("HardBounceFilterTask_at_".concat(Cal.getSerialDate()));
    setTaskID("HardBounceFilterTask");
  }

  public void execute_initiate() throws Exception
  {
    EMS_CONNECTION = ConnectionPool.getConnection();
    __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
  }

  public void execute_initiateError(Throwable thw)
  {
    log.error(getName(), thw);
  }

  public void release_Resource()
  {
    if (EMS_CONNECTION != null)
    {
      EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
      EMS_CONNECTION.recycle();
    }
  }

  /**
   * EMAIL holds the address plain (with '@') or encrypted with CryptoUtil.
   */
  public void execute() throws Exception
  {
    Hashtable list = new Hashtable();
    eMsResultSet rs = __SELECT_STATEMENT__.executeQuery(QUERY_SELECT_HARDBOUNCE_LIST);
    while (rs.next())
    {
      String email = rs.getString("EMAIL");
      // An entry without '@' is taken as encrypted and decrypted, so the table is keyed by plain
      // addresses.
      if (email.indexOf("@") < 0)
      {
        email = CryptoUtil.deEmailAddr(email);
      }
      list.put(email, email);
    }
    rs.close();
    // Replacing the reference rather than filling the old table in place lets lookups go on during
    // a reload.
    HT_HARDBOUNCE_LIST = list;
  }

  /**
   * 하드바운스 목록에 있는 이메일인지 체크
   */
  public static boolean checkErrEmail(String email)
  {
    // Exact, case-sensitive match on the whole string.
    return HT_HARDBOUNCE_LIST.containsKey(email);
  }
}
