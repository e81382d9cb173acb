package pluto.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;

/**
 * Repeat task that starts the work the DB holds ready: it runs the query TASK_LAUNCHER
 * SELECT_READY_TASKS and, for each row, creates the Task class named in the row's TASK_CLASS
 * column, hands it the row with setTaskProperty and runs it once. The started tasks move their
 * rows on, so that no row is taken twice.
 */
public class DbTaskLauncher extends Task
{
  private final static Logger log = LoggerFactory.getLogger(DbTaskLauncher.class);

  protected eMsConnection EMS_CONNECTION = null;

  public DbTaskLauncher()
  {
    setName("DbTaskLauncher");
    setTaskID("DbTaskLauncher");
  }

  @Override
  public void execute_initiate() throws Exception
  {
    EMS_CONNECTION = ConnectionPool.getConnection();
  }

  @Override
  public void execute() throws Exception
  {
    List<Properties> rows = new ArrayList<Properties>();
    eMsStatement stmt = EMS_CONNECTION.createStatement();
    try
    {
      eMsResultSet rs = stmt.executeQuery(SqlManager.getQuery("TASK_LAUNCHER", "SELECT_READY_TASKS"));
      while (rs.next())
      {
        Properties row = new Properties();
        rs.putToMap(row, true);
        rows.add(row);
      }
      rs.close();
    }
    finally
    {
      EMS_CONNECTION.recycleStatement(stmt);
    }
    for (Properties row : rows)
    {
      try
      {
        Task task = (Task) Class.forName(row.getProperty("TASK_CLASS")).getDeclaredConstructor().newInstance();
        task.setTaskProperty(row);
        Scheduler.runOnce(task);
      }
      catch (Exception e)
      {
        log.error(row.getProperty("TASK_CLASS"), e);
      }
    }
  }

  @Override
  public void execute_initiateError(Throwable thw)
  {
    log.error(getName(), thw);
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
