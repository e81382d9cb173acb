/*
 * Supplies the campaign hooks of AbstractMailSendTask for one schedule row, keyed by POST_ID from
 * the task properties. Startup and finish each run one update on TMS_CAMP_SCHEDULE, binding the
 * ${...} marks from TASK_PROPERTY. The stop check reads STOP_FLAG through its own pooled
 * connection. Spools that cannot be delivered get a start and an error record written through the
 * shared Composer and SmtpLogger, with no SMTP session. Spools that do not parse go to the error
 * spool log.
 */
package jupiter.mass.send.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractMailSendTask;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.log.Composer;
import pluto.log.ErrorSpoolLogger;
import pluto.log.SmtpLogger;
import pluto.util.Cal;

/**
 * Send task of a spooled campaign row of TMS_CAMP_SCHEDULE, started by the launcher: the row goes
 * to sending (STATE 30), its spool lines to the pools of their domains, and the row to done
 * (STATE 40).
 */
public class MassSendTask extends AbstractMailSendTask
{
  private final static Logger log = LoggerFactory.getLogger(MassSendTask.class);

  protected static String QUERY_UPDATE_SEND_START = null;
  protected static String QUERY_UPDATE_SEND_END = null;
  protected static String QUERY_CHECK_STOP_FLAG = null;

  /**
   * If any query cannot be loaded, the process exits with status 1, so no task runs with a null
   * query.
   */
  static
  {
    try
    {
      QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = SqlManager.getQuery("MASS_SEND", "QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO");
      QUERY_UPDATE_SEND_START = SqlManager.getQuery("MASS_SEND", "QUERY_UPDATE_SEND_START");
      QUERY_UPDATE_SEND_END = SqlManager.getQuery("MASS_SEND", "QUERY_UPDATE_SEND_END");
      QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
    }
    catch (Exception e)
    {
      log.error("Exception", e);
      System.exit(1);
    }
  }

  public MassSendTask() throws Exception
  {
  }

  public void setTaskProperty(Properties prop)
  {
    super.setTaskProperty(prop);
    // The task ID and name both come from POST_ID, and the name takes the runtime class. For
    // example, POST_ID 123 gives 123_MassSendTask, or 123_MassResendTask for the subclass.
    POST_ID = TASK_PROPERTY.getProperty("POST_ID");
    setTaskID(POST_ID);
    setName(POST_ID + "_" + getClass().getSimpleName());
  }

  public void execute_initiate() throws Exception
  {
  }

  public void execute_initiateError(Throwable thw)
  {
    log.error(getName(), thw);
  }

  public void release_Resource()
  {
  }

  protected void execute_Startup() throws Exception
  {
    updateSchedule(QUERY_UPDATE_SEND_START);
  }

  /**
   * The spooler made the list.
   */
  protected void execute_ListMake() throws Exception
  {
  }

  protected void execute_Finish() throws Exception
  {
    updateSchedule(QUERY_UPDATE_SEND_END);
  }

  /**
   * True when the row's STOP_FLAG is Y; a failed check is logged and does not stop the run.
   */
  protected boolean execute_StopCheck()
  {
    eMsConnection conn = null;
    eMsPreparedStatement pstmt = null;
    try
    {
      conn = ConnectionPool.getConnection();
      pstmt = conn.prepareStatement(QUERY_CHECK_STOP_FLAG, "${", "}");
      eMsResultSet rs = pstmt.executeQuery(TASK_PROPERTY);
      // An empty result counts as not stopped, so a missing schedule row never stops the run.
      boolean stop = rs.next() && "Y".equals(rs.getString("STOP_FLAG"));
      rs.close();
      return stop;
    }
    catch (Exception e)
    {
      log.error(getName(), e);
      return false;
    }
    finally
    {
      // conn stays null when getConnection throws, so there is nothing to recycle.
      if (conn != null)
      {
        conn.recycleStatement(pstmt);
        conn.recycle();
      }
    }
  }

  /**
   * The pool named core.sender for core.sender, else the pool of the domain.
   */
  protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception
  {
    // core.sender is found by pool name, not in the domain map, and gives null when no pool has
    // that name.
    if ("core.sender".equals(domain))
    {
      return BufferedAgentPool.getPoolByName(domain);
    }
    return BufferedAgentPool.getAgentPool(domain);
  }

  protected void passDomainNotFound(String spool, Throwable lookupError) throws Exception
  {
    // The reject code is 20, with the text of the lookup exception as the reason.
    putRejectRecords(spool, "20", lookupError.toString());
  }

  protected void passRejectDomain(String spool) throws Exception
  {
    // The reject code is 31, with a fixed 550 REJECTED reason.
    putRejectRecords(spool, "31", "550 REJECTED");
  }

  protected void processSyntaxErrorSpool(String spool) throws Exception
  {
    ErrorSpoolLogger.put(spool);
  }

  /**
   * Unlike the stop check, a failure here is not caught: it reaches the caller after the
   * connection is recycled.
   */
  private void updateSchedule(String query) throws Exception
  {
    eMsConnection conn = null;
    eMsPreparedStatement pstmt = null;
    try
    {
      conn = ConnectionPool.getConnection();
      pstmt = conn.prepareStatement(query, "${", "}");
      pstmt.executeUpdate(TASK_PROPERTY);
    }
    finally
    {
      if (conn != null)
      {
        conn.recycleStatement(pstmt);
        conn.recycle();
      }
    }
  }

  /**
   * A start record (54/00) and an error record (55/code), both with the reason in ETC_LOG.
   */
  private void putRejectRecords(String spool, String code, String reason) throws Exception
  {
    // This must come first, because SPOOL_ANALYZER is shared by the task and every getter in
    // putRecord reads the last parsed spool.
    SPOOL_ANALYZER.parse(spool);
    Composer composer = Composer.getComposerInstance();
    // Holding the lock across both records keeps other users of the shared Composer from changing
    // its properties between or during them.
    synchronized (composer.getLock())
    {
      putRecord(composer, "54", "00", reason);
      putRecord(composer, "55", code, reason);
    }
  }

  private void putRecord(Composer composer, String type, String code, String reason) throws Exception
  {
    composer.setProperty("STYPE", SPOOL_ANALYZER.getSendType());
    composer.setProperty("T_TYPE", type);
    composer.setProperty("T_CODE", code);
    composer.setProperty("POST_ID", SPOOL_ANALYZER.getPostID());
    composer.setProperty("M_ID", SPOOL_ANALYZER.getMemberID());
    composer.setProperty("STEP", SPOOL_ANALYZER.getStep());
    composer.setProperty("T_DATE", Cal.getDate());
    // No connection was made, so MX_RECORD is NC and DELAY is 0.
    composer.setProperty("MX_RECORD", "NC");
    composer.setProperty("DELAY", "0");
    composer.setProperty("TOKEN_ID", SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));
    composer.setProperty("DOMAIN", SPOOL_ANALYZER.getDomain());
    composer.setProperty("WORKER", getName());
    composer.setProperty("ETC_LOG", reason);
    composer.setProperty("LIST_TABLE", SPOOL_ANALYZER.getListTable());
    SmtpLogger.put(composer);
  }
}
