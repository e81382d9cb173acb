/*
 * Subclasses supply addSpool, which receives each target row, and fill POST_ID, WORK_FILE_ID and
 * the query fields, which all start null. The spool file is opened only when appendSpooler writes
 * its first line, so a run that writes no line leaves SPOOL_FILE null and its XML lists no file.
 * The connection is taken in execute_initiate, used by every query helper through prepare, and
 * given back in release_Resource.
 */
package venus.spool.common.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.schedule.Task;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * Spools one campaign from the DB. A run sets the campaign's STATE to '10', calls execute_Startup,
 * runs the filter queries, hands each target row of SELECT_TARGET_LIST_QUERY (or of
 * SELECT_DIVIDE_TARGET_LIST_QUERY when DIVIDE_YN is Y) to addSpool, writes the SpoolInfo XML of the
 * spool file, registers it with SpoolInfoManager and calls execute_Finish(true). A failed run sets
 * STATE '90' and calls execute_Finish(false). The queries take ${KEY} values and @{KEY} table names
 * from TASK_PROPERTY; spool file and XML are WORK_FILE_ID plus .spool / .xml under the
 * spool.temp.save.dir setting.
 */
public abstract class AbstractDbSpoolTask extends Task
{
  private final static Logger log = LoggerFactory.getLogger(AbstractDbSpoolTask.class);

  protected String POST_ID = null;

  protected String CHANNEL_TYPE = null;

  protected String LIST_TABLE = null;

  protected String WORK_FILE_ID = null;

  protected String rowid = null;

  protected String SELECT_TARGET_LIST_QUERY = null;

  protected String SELECT_DIVIDE_TARGET_LIST_QUERY = null;

  protected String UPDATE_MKT_N_FILTER = null;

  protected String UPDATE_TARGET_LIST_QUERY = null;

  protected String SELECT_TARGET_FATIGUE_LIST_QUERY = null;

  protected String UPDATE_SCHD_FILTERED_TARGET = null;

  protected String UPDATE_FATIGUE_N_FILTER = null;

  protected String INSERT_FATIGUE_RAW = null;

  protected boolean APPEND_TOTAL_SPOOL = false;

  protected SpoolAnalyzer SPOOL_ANALYZER = null;

  protected StringBuffer TMP_STRING_BUFFER = new StringBuffer(1024);

  protected eMsConnection EMS_CONNECTION = null;

  protected String SPOOL_DIRECTORY = null;

  protected File SPOOL_FILE = null;

  protected Writer SPOOL_WRITER = null;

  public AbstractDbSpoolTask() throws Exception
  {
    // Type 0x0001 makes the Scheduler run the task once instead of every interval.
    super((short) 0x0001);
    SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
    SPOOL_DIRECTORY = eMsSystem.getProperty("spool.temp.save.dir");
  }

  @Override
  public void execute_initiate() throws Exception
  {
    EMS_CONNECTION = ConnectionPool.getConnection();
  }

  @Override
  public void execute() throws Exception
  {
    Exception error = null;
    try
    {
      // TASK_PROPERTY must already hold the values that QUERY_UPDATE_STATE_INFO needs, since the
      // state is set before execute_Startup runs.
      updateState("10");
      execute_Startup();
      if (UPDATE_MKT_N_FILTER != null)
      {
        executeUpdate(UPDATE_MKT_N_FILTER, TASK_PROPERTY);
      }
      // Both fatigue updates run only when the flag query returns Y, and they run before the
      // target select.
      boolean fatigue = isFatigueFilter();
      if (fatigue)
      {
        executeUpdate(UPDATE_FATIGUE_N_FILTER, TASK_PROPERTY);
        executeUpdate(UPDATE_SCHD_FILTERED_TARGET, TASK_PROPERTY);
      }
      // Any DIVIDE_YN other than "Y", a missing one included, selects the full target list.
      spoolTargets("Y".equals(TASK_PROPERTY.getProperty("DIVIDE_YN")) ? SELECT_DIVIDE_TARGET_LIST_QUERY : SELECT_TARGET_LIST_QUERY, fatigue);
      // With WORK_FILE_ID "P1_real" and directory "/spool", the XML path becomes
      // "/spool/P1_real.xml".
      SpoolInfo info = new SpoolInfo(POST_ID, new File(SPOOL_DIRECTORY, WORK_FILE_ID + ".xml").getAbsolutePath());
      if (SPOOL_FILE != null)
      {
        info.addSpoolFile(SPOOL_FILE.getAbsolutePath());
      }
      // With save true the XML is written before the info is registered, so a write failure lands
      // in the catch and sets STATE '90'.
      SpoolInfoManager.putSpoolInfo(info, true);
    }
    catch (Exception e)
    {
      error = e;
      // Closes a spool file left open by a failure inside spoolTargets, since that method's own
      // closeSpooler is skipped when it throws.
      closeSpooler();
      updateState("90");
    }
    execute_Finish(error == null);
    if (error != null)
    {
      // Rethrown after execute_Finish so that Scheduler.runOnce logs it and returns false.
      throw error;
    }
  }

  /**
   * Hands each target row to addSpool and, with the fatigue filter on, records it with
   * INSERT_FATIGUE_RAW; then closes the spool file.
   */
  protected void spoolTargets(String query, boolean fatigue) throws Exception
  {
    eMsPreparedStatement select = prepare(query);
    eMsPreparedStatement insert = fatigue ? prepare(INSERT_FATIGUE_RAW) : null;
    try
    {
      eMsResultSet rs = select.executeQuery(TASK_PROPERTY);
      while (rs.next())
      {
        Properties row = new Properties();
        rs.putToMap(row, true);
        addSpool(row);
        if (insert != null)
        {
          // TASK_PROPERTY serves as defaults: the row's columns win, and campaign keys fill any
          // key the row lacks when read through getProperty.
          Properties raw = new Properties(TASK_PROPERTY);
          raw.putAll(row);
          insert.executeUpdate(raw);
        }
      }
      rs.close();
    }
    finally
    {
      // Both statements go back to the connection even when the select or the insert throws.
      EMS_CONNECTION.recycleStatement(select);
      if (insert != null)
      {
        EMS_CONNECTION.recycleStatement(insert);
      }
    }
    closeSpooler();
  }

  /**
   * True when SELECT_TARGET_FATIGUE_LIST_QUERY gives USE_YN Y for the campaign.
   */
  protected boolean isFatigueFilter() throws Exception
  {
    if (SELECT_TARGET_FATIGUE_LIST_QUERY == null)
    {
      return false;
    }
    eMsPreparedStatement stmt = prepare(SELECT_TARGET_FATIGUE_LIST_QUERY);
    try
    {
      eMsResultSet rs = stmt.executeQuery(TASK_PROPERTY);
      // Only the first row counts; no row at all means the filter is off.
      boolean use = rs.next() && "Y".equals(rs.getString("USE_YN"));
      rs.close();
      return use;
    }
    finally
    {
      EMS_CONNECTION.recycleStatement(stmt);
    }
  }

  /**
   * Sets the campaign's STATE with COMMON QUERY_UPDATE_STATE_INFO.
   */
  protected void updateState(String state) throws Exception
  {
    // The STATE value goes into a copy backed by TASK_PROPERTY, so TASK_PROPERTY itself keeps no
    // STATE key.
    Properties prop = new Properties(TASK_PROPERTY);
    prop.setProperty("STATE", state);
    // Each statement of the multi-query runs in order with the same values.
    for (String query : SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO"))
    {
      executeUpdate(query, prop);
    }
  }

  protected void executeUpdate(String query, Properties prop) throws Exception
  {
    eMsPreparedStatement stmt = prepare(query);
    try
    {
      stmt.executeUpdate(prop);
    }
    finally
    {
      EMS_CONNECTION.recycleStatement(stmt);
    }
  }

  protected eMsPreparedStatement prepare(String query) throws Exception
  {
    // @{KEY} marks are replaced as plain text first, with unknown keys removed and quotes left
    // alone, e.g. "FROM @{LIST_TABLE} WHERE ID=${POST_ID}" with LIST_TABLE T1 becomes "FROM T1
    // WHERE ID=${POST_ID}"; the ${KEY} marks go on to prepareStatement.
    return EMS_CONNECTION.prepareStatement(StringConvertUtil.ConvertString(query, TASK_PROPERTY, "@{", "}", true, false), "${", "}");
  }

  /**
   * Appends one line to the work's spool file, WORK_FILE_ID.spool under SPOOL_DIRECTORY.
   */
  protected void appendSpooler(String line) throws Exception
  {
    if (SPOOL_WRITER == null)
    {
      // The stream opens without append, so an earlier file of the same name is overwritten.
      SPOOL_FILE = new File(SPOOL_DIRECTORY, WORK_FILE_ID + ".spool");
      SPOOL_FILE.getAbsoluteFile().getParentFile().mkdirs();
      SPOOL_WRITER = new OutputStreamWriter(new FileOutputStream(SPOOL_FILE), StandardCharsets.UTF_8);
    }
    SPOOL_WRITER.write(line);
    SPOOL_WRITER.write("\n");
  }

  protected void closeSpooler() throws Exception
  {
    if (SPOOL_WRITER != null)
    {
      SPOOL_WRITER.close();
      // Cleared after closing, so a second call from the failure path does nothing.
      SPOOL_WRITER = null;
    }
  }

  protected abstract void addSpool(Properties prop) throws Exception;

  protected void execute_Startup() throws Exception
  {
  }

  protected void execute_Finish(boolean success) throws Exception
  {
  }

  @Override
  public void execute_initiateError(Throwable e)
  {
    // Only logged: runOnce returns after this without running execute.
    log.error(getName(), e);
  }

  @Override
  public void release_Resource()
  {
    if (EMS_CONNECTION != null)
    {
      EMS_CONNECTION.recycle();
    }
  }
}
