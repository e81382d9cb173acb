package pluto.schedule;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.lang.eMsLocale;
import pluto.log.LogChannel;

/**
 * The start of the program: java pluto.schedule.Scheduler conf/ems.properties. It runs until it is
 * stopped (Ctrl-C).
 */
public class Scheduler
{
  private final static Logger log = LoggerFactory.getLogger(Scheduler.class);

  public static void main(String[] args) throws Exception
  {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(args[0]))
    {
      settings.load(in);
    }
    setup(settings);
    start();
  }

  /**
   * Loads the settings, the queries, the default connection pool and the log channels, then calls
   * the static init(Object) of each class in init.classes with the settings.
   */
  public static void setup(Properties settings) throws Exception
  {
    eMsSystem.load(settings);
    eMsLocale.load(settings);
    SqlManager.load(settings.getProperty("sql.file"));
    ConnectInfo info = new ConnectInfo();
    info.setDRIVER(settings.getProperty("db.driver"));
    info.setDB_URL(settings.getProperty("db.url"));
    info.setDB_UID(settings.getProperty("db.user"));
    info.setDB_PASS(settings.getProperty("db.password"));
    ConnectionPool.init(info);
    LogChannel.setup(settings.getProperty("log.config.file"), settings);
    for (String name : classNames(settings.getProperty("init.classes")))
    {
      log.info("init " + name);
      Class.forName(name).getMethod("init", Object.class).invoke(null, settings);
    }
  }

  /**
   * Creates each Task of task.classes and runs it: type 0x0001 once, type 0x0002 now and then every
   * interval minutes.
   */
  public static void start() throws Exception
  {
    List<Task> tasks = new ArrayList<Task>();
    for (String name : classNames(eMsSystem.getProperty("task.classes")))
    {
      tasks.add((Task) Class.forName(name).getDeclaredConstructor().newInstance());
    }
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(Math.max(1, tasks.size()));
    for (Task task : tasks)
    {
      if (task.TASK_TYPE == 0x0001)
      {
        executor.execute(() -> runOnce(task));
      }
      else
      {
        executor.scheduleAtFixedRate(() -> runOnce(task), 0, task.INTERVAL, TimeUnit.MINUTES);
      }
    }
  }

  /**
   * One run of a task. true when execute() ran without a throw.
   */
  public static boolean runOnce(Task task)
  {
    log.info("run " + task.getName());
    try
    {
      task.execute_initiate();
    }
    catch (Throwable thw)
    {
      task.execute_initiateError(thw);
      return false;
    }
    try
    {
      task.execute();
      return true;
    }
    catch (Throwable thw)
    {
      log.error(task.getName(), thw);
      return false;
    }
    finally
    {
      task.release_Resource();
    }
  }

  private static List<String> classNames(String list)
  {
    List<String> names = new ArrayList<String>();
    for (String name : list.split(","))
    {
      if (name.trim().length() > 0)
      {
        names.add(name.trim());
      }
    }
    return names;
  }
}
