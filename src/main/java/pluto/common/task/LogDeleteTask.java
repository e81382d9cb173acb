/*
 * Deletes log files older than a retention period set for each log, and records the deleted byte
 * counts in a daemon table. init reads the server and daemon ids, and every property whose key
 * contains ".filePath", into static fields, and writes the daemon info once. On each run,
 * execute_initiate opens a pooled statement and checkSystemFile reads the daemon row. Only at the
 * configured minute of the day does it call executeDeleteFile for each log path; that method sets
 * a yyyyMMdd cutoff, and deleteFile recurses through numeric date folders. The sizes for each log
 * and the total are then written back with the update query.
 */
package pluto.common.task;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * DB에 설정된 보관 주기에 따라 각 로그 디렉토리의 오래된 파일을 삭제하고, 삭제 결과를 DB에 업데이트한다.
 **/

public class LogDeleteTask extends Task
{
  private final static Logger log = LoggerFactory.getLogger(LogDeleteTask.class);

  /**
   * These statics are shared by every instance, and each call to init replaces them.
   */
  public static String QUERY_SELECT_SYSTEM_DAEMON_INFO = null;
  public static String QUERY_UPDATE_SYSTEM_DAEMON_INFO = null;
  public static String server_id = "";
  public static String daemon_id = "";
  public static String base_path = "";
  public static String daemon_name = "daemon";
  /**
   * Maps a log name taken from its property key to its directory; the same name picks the DB
   * columns read and written for that log.
   */
  public static Map<String, String> pathMap = null;

  static
  {
    try
    {
      QUERY_SELECT_SYSTEM_DAEMON_INFO = SqlManager.getQuery("DAEMON_LOG_INFO_CHECK", "QUERY_SELECT_SYSTEM_DAEMON_INFO");
      QUERY_UPDATE_SYSTEM_DAEMON_INFO = SqlManager.getQuery("DAEMON_LOG_INFO_CHECK", "QUERY_UPDATE_SYSTEM_DAEMON_INFO");
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Shared by checkSystemFile and executeDeleteFile; each path's cutoff moves this instance back
   * and then forward again.
   */
  private Calendar calendar = null;

  public LogDeleteTask()
  {
    super((short) 0x0002);
    setName("LogDeleteTask_at_".concat(Cal.getSerialDate()));
    setTaskID("LogDeleteTask");
    calendar = Calendar.getInstance();
  }

  public void execute_initiate() throws Exception
  {
    setName("SystemCheck_at_".concat(Cal.getSerialDate()));
    EMS_CONNECTION = ConnectionPool.getConnection();
    __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
  }

  /**
   * 설정값에서 서버/데몬 정보와 ".filePath"로 끝나는 로그 경로들을 읽어 두고, 데몬 정보를 DB에 업데이트한다.
   * 
   * @param settings
   *          <b>Properties</b>
   */
  public static void init(Object settings)
  {
    eMsConnection connection = null;
    eMsStatement stmt = null;
    try
    {
      // If settings is not a Properties, the cast throws before any field is set, and the catch
      // below only logs it.
      Properties prop = (Properties) settings;
      server_id = prop.getProperty("tms.server.id");
      daemon_id = prop.getProperty("tms.daemon.id");
      daemon_name = prop.getProperty("tms.daemon.name");
      base_path = prop.getProperty("log.base.path");
      pathMap = new HashMap<>();
      for (String pathName : prop.stringPropertyNames())
      {
        if (pathName.contains(".filePath"))
        {
          // Example: key "access.log.filePath" becomes "access_log", so checkSystemFile reads
          // column ACCESS_LOG_DELETE_CYCLE and writes ACCESS_LOG_DATA. A key is taken when it
          // contains ".filePath" anywhere, not only at its end.
          String logName = pathName.replace(".filePath", "").replace('.', '_');
          if (prop.getProperty(pathName) != null)
          {
            pathMap.put(logName, prop.getProperty(pathName));
          }
        }
      }

      // 서비스 로드시 데몬 정보를 업데이트한다.
      connection = ConnectionPool.getConnection();
      stmt = connection.createStatement();
      // The update template is filled with prop as its value source, so the daemon row is written
      // from the loaded settings.
      String execDaemonQuery = StringConvertUtil.ConvertString(QUERY_UPDATE_SYSTEM_DAEMON_INFO, prop, "${", "}", true, false);
      log.debug(" is UPDATE DAEMON QUERY ..." + execDaemonQuery);

      stmt.executeUpdate(execDaemonQuery);
    }
    catch (Exception e)
    {
      log.error("error", e);
      // Errors from reading settings or running the update are logged and swallowed, so init never
      // throws to its caller.
      return;
    }
    finally
    {
      // The statement and connection are closed on both the success path and the error path.
      if (stmt != null)
      {
        stmt.close();
      }
      if (connection != null)
      {
        connection.close();
      }
    }
  }

  public void execute() throws Exception
  {
    log.info(" LogFileDeleteTask " + " Start...");
    checkSystemFile();
    log.info(" LogFileDeleteTask " + " End...");

  }

  protected eMsConnection EMS_CONNECTION = null;
  protected eMsStatement __SELECT_STATEMENT__ = null;

  public void execute_initiateError(Throwable thw)
  {
    log.error(" Request Connection Error");
    log.error(getName(), thw);
  }

  public void release_Resource()
  {
    // 리소스 해제를 반듯히 해야 한다.
    if (EMS_CONNECTION != null)
    {
      EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
      EMS_CONNECTION.recycle();
    }
  }

  private synchronized void checkSystemFile() throws Exception
  {
    Properties DAEMON_INFO = new Properties();
    DAEMON_INFO.setProperty("SERVER_ID", server_id);
    DAEMON_INFO.setProperty("DAEMON_ID", daemon_id);
    String execDaemonQuery = StringConvertUtil.ConvertString(QUERY_SELECT_SYSTEM_DAEMON_INFO, DAEMON_INFO, "${", "}", true, false);
    log.debug("is SELECT DAEMON QUERY ..." + execDaemonQuery);
    // The select template gets only SERVER_ID and DAEMON_ID. The row it reads must carry IS_AUTO,
    // CYCLE_TIME and one _DELETE_CYCLE column for each pathMap entry.
    eMsResultSet resultSet = __SELECT_STATEMENT__.executeQuery(execDaemonQuery);
    resultSet.next();
    Map<String, Long> deleteFileResult = new HashMap<String, Long>();
    boolean isAuto = resultSet.getString("IS_AUTO").equals("Y") ? true : false;

    if (isAuto)
    {
      // CYCLE_TIME은 자정부터의 분 단위 값
      int cycleTime = Integer.parseInt(resultSet.getString("CYCLE_TIME"));
      int cycleHour = cycleTime / 60;
      int cycleMin = cycleTime % 60;
      // Refreshing the calendar here gives executeDeleteFile the current day as the starting point
      // for every cutoff.
      calendar = Calendar.getInstance();
      Date date = calendar.getTime();
      if (date.getHours() == cycleHour && date.getMinutes() == cycleMin)
      {
        int deleteCycle = 0;
        for (String logName : pathMap.keySet())
        {
          // A missing or non-numeric column throws out of checkSystemFile, and no update is
          // written.
          deleteCycle = Integer.parseInt(resultSet.getString(logName.toUpperCase() + "_DELETE_CYCLE"));
          long result = executeDeleteFile(logName, pathMap.get(logName), deleteCycle);
          if (result > 0)
          {
            // Only logs that freed bytes get an entry, so a log with nothing deleted has no _DATA
            // property in the update.
            deleteFileResult.put(logName, result);
          }
        }
        long totalData = 0;
        if (deleteFileResult != null && deleteFileResult.size() > 0)
        {
          for (String logName : deleteFileResult.keySet())
          {
            if (deleteFileResult.get(logName) > 0)
            {
              log.info(" Delete File Start ... FILE DIR NAME : [ " + logName + " ]");
              DAEMON_INFO.setProperty(logName.toUpperCase() + "_DATA", Long.toString(deleteFileResult.get(logName)));
              totalData += deleteFileResult.get(logName);
              log.info(" Delete File End ... FILE DIR NAME : [ " + logName + " ]");
            }
          }
        }
        // TOTAL_DATA is the sum of the byte counts for each log; it is zero when nothing was
        // deleted.
        DAEMON_INFO.setProperty("TOTAL_DATA", Long.toString(totalData));
        log.debug("result to delete file......{}", deleteFileResult.toString());
        log.debug(DAEMON_INFO.toString());
        execDaemonQuery = StringConvertUtil.ConvertString(QUERY_UPDATE_SYSTEM_DAEMON_INFO, DAEMON_INFO, "${", "}", true, false);
        log.debug(" is UPDATE DAEMON QUERY ..." + execDaemonQuery);
        // The select statement is reused for the update; DAEMON_INFO now carries the ids plus the
        // sizes.
        __SELECT_STATEMENT__.executeUpdate(execDaemonQuery);
      }
      else
      {
        log.debug("설정시간 : " + cycleHour + "시" + cycleMin + "분, " + "현재시간 : " + date.getHours() + "시" + date.getMinutes() + "분");
        log.debug("삭제할 수 있는 시간이 아닙니다. LogDeleteTask를 종료합니다");
        return;
      }
    }
    else
    {
      log.debug("isAuto is false. Stop LogDeleteTask.....");
      return;
    }

  }

  private long executeDeleteFile(String logName, String filePath, int deleteCycle)
  {
    long result = 0;
    // Moves the shared calendar back by deleteCycle days, and the matching add below restores it,
    // so the next log's cutoff starts from the same day. Example: with deleteCycle 30 the cutoff
    // is 30 days before today; files last changed before that day are removed, and files from the
    // cutoff day itself are kept.
    calendar.add(Calendar.DAY_OF_MONTH, -deleteCycle);
    // As an int, yyyyMMdd keeps calendar order, because each field is zero-padded and larger
    // fields come first, so a plain < comparison works.
    int lastDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
    result = deleteFile(filePath, lastDate, "");
    log.info("Deleted-File Name : " + logName + ", Delete Cycle : " + deleteCycle + ", Deleted-File Size : " + result);
    calendar.add(Calendar.DAY_OF_MONTH, deleteCycle);
    return result;
  }

  /**
   * Returns the total bytes of files deleted under filePath, recursing into numeric subfolders; a
   * path that is not a directory yields 0.
   */
  private long deleteFile(String filePath, int lastDate, String subDirName)
  {
    File file = null;
    try
    {
      file = new File(filePath);
    }
    catch (Exception e)
    {
      log.error("file is not opened or invaild File");
      return 0;
    }

    if (!file.isDirectory())
    {
      return 0;
    }
    long fileSize = 0;
    File[] fileList = file.listFiles();
    long tmpFileSize = 0;
    String fileName = "";

    for (File targetFile : fileList)
    {
      if (targetFile.isFile())
      {
        // Files are compared by the day they were last modified, not by any date in the file name.
        int modifyDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(targetFile.lastModified())));
        log.debug(modifyDate + ",  " + lastDate);
        if (modifyDate < lastDate)
        {
          log.debug("lastDate : " + lastDate);
          log.debug("modifyDate : " + modifyDate);

          // The length is read before deleting, and only successful deletes add to the total.
          tmpFileSize = targetFile.length();
          fileName = targetFile.getName();
          if (!targetFile.delete())
          {
            log.error(" Fail to delete log-file");
          }
          else
          {
            log.debug(" Success to delete log-file... FILE_NAME [" + fileName + "]");
            fileSize += tmpFileSize;
            tmpFileSize = 0;
          }
        }
      }
      else if (targetFile.isDirectory())
      {
        log.debug(">>>>>>>>>>>>is Dir!!!..........dir_name : " + targetFile.getName());
        long deletedFileSize = 0;
        try
        {
          // 숫자로 된 날짜 디렉토리만 하위로 내려가 처리한다.
          Integer.parseInt(targetFile.getName());
          // subDirName collects folder names on the way down, so a four-digit year folder, then a
          // month folder, then a day folder together form an eight-digit date.
          deletedFileSize += deleteFile(filePath + "/" + targetFile.getName(), lastDate, subDirName + targetFile.getName());
          if (deletedFileSize > 0)
          {
            String deleteTargetDir = subDirName + targetFile.getName();
            log.debug("sub-dir : " + deleteTargetDir);
            // A folder is removed only when its collected name is exactly eight digits and earlier
            // than the cutoff, and only after something under it was deleted. File.delete removes
            // a directory only when it is empty, so a folder still holding kept files remains.
            if (deleteTargetDir.length() == 8 && Integer.parseInt(deleteTargetDir) < lastDate)
            {
              targetFile.delete();
            }
          }
        }
        catch (NumberFormatException e)
        {
          // A folder name that is not numeric, or is too large for an int, ends up here, and that
          // folder is skipped.
          log.error("Directory-Name is not Invalid or contains non-integer value, check your Directory-Name ... [Sub-Directory-Name : " + targetFile.getName() + " ]");
        }
        fileSize += deletedFileSize;
      }
    }
    return fileSize;
  }
}
