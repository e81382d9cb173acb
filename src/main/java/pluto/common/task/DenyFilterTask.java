/*
 * Keeps an in-memory table of denied e-mail addresses, which the scheduled execute reloads and the
 * static checkDenyEmail queries. execute_initiate takes a pooled connection and statement. execute
 * runs the deny-list query, decrypts each DENY_EMAIL value with CryptoUtil.deEmailAddr, and
 * publishes the finished table through the volatile HT_DENY_LIST.
 */
package pluto.common.task;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.reporter.Reporter;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;

public class DenyFilterTask extends Task
{
  private final static Logger log = LoggerFactory.getLogger(DenyFilterTask.class);

  private static String QUERY_SELECT_DENY_LIST_INFO = null;
  private static volatile Hashtable HT_DENY_LIST = null;

  /**
   * If the query cannot be loaded, the process ends, because no list could ever be filled.
   */
  static
  {
    try
    {
      QUERY_SELECT_DENY_LIST_INFO = SqlManager.getQuery("DENY_LIST_INFO", "QUERY_SELECT_DENY_LIST_INFO");
      HT_DENY_LIST = new Hashtable();
    }
    catch (Exception e)
    {
      log.error("Exception", e);
      System.exit(1);
    }
  }

  public static void init(Object settings) throws Exception
  {
  }

  protected eMsConnection EMS_CONNECTION = null;
  protected eMsStatement __SELECT_STATEMENT__ = null;

  public DenyFilterTask()
  {
    setName("DenyFilterTask_at_".concat(Cal.getSerialDate()));
    setTaskID("DenyFilterTask");
  }

  public void execute_initiate() throws Exception
  {
    setName("DenyFilterTask_at_".concat(Cal.getSerialDate()));
    EMS_CONNECTION = ConnectionPool.getConnection();
    __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
  }

  public void execute_initiateError(Throwable thw)
  {
    log.error(" Request Connection Error");
    log.error(getName(), thw);
    // SQL failures are only logged; other failures are also sent to Reporter.
    if (!(thw instanceof SQLException))
    {
      Reporter.report("common", getName(), "DenyFilterTask.init.err", thw);
    }
  }

  public void release_Resource()
  {
    if (EMS_CONNECTION != null)
    {
      EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
      EMS_CONNECTION.recycle();
    }
  }

  public void execute() throws Exception
  {
    eMsResultSet DENY_LIST = null;
    // Filled aside and swapped in whole, so checkDenyEmail sees the old list until the new one is
    // complete, and keeps it when the reload fails.
    Hashtable TABLE = new Hashtable();
    Properties LIST = null;
    try
    {
      DENY_LIST = __SELECT_STATEMENT__.executeQuery(QUERY_SELECT_DENY_LIST_INFO);
      while (DENY_LIST.next())
      {
        LIST = new Properties();
        DENY_LIST.putToMap(LIST, false);
        // Key and value are both the decrypted address, and only the key is looked up. Any
        // exception while reading, decrypting or storing a row leaves the previous list in place.
        TABLE.put(CryptoUtil.deEmailAddr(LIST.getProperty("DENY_EMAIL")), CryptoUtil.deEmailAddr(LIST.getProperty("DENY_EMAIL")));
      }
      HT_DENY_LIST = TABLE;
    }
    catch (Exception e)
    {
      log.error("Exception", e);
      return;
    }
    finally
    {
      if (EMS_CONNECTION != null)
      {
        EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
        EMS_CONNECTION.recycle();
      }
    }
  }

  /**
   * 수신거부 목록에 있는 이메일인지 체크
   */
  public static synchronized boolean checkDenyEmail(String email)
  {
    boolean b_chk = true;
    // True only for an exact match with the decrypted form. A null email makes Hashtable.get throw
    // NullPointerException. Until the first successful load the table is empty, so every address
    // passes.
    if (HT_DENY_LIST.get(email) == null)
    {
      b_chk = false;
    }
    return b_chk;
  }

}
