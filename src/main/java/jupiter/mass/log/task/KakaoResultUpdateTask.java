package jupiter.mass.log.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jupiter.mass.log.updator.KakaoResultUpdator;
import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.schedule.Task;

/**
 * Repeat task that hands the result rows of the Kakao message agent, not yet taken over, to
 * KakaoResultUpdator: one update and moduleUpdate per list table, send type and POST_ID.
 */
public class KakaoResultUpdateTask extends Task
{
  private final static Logger log = LoggerFactory.getLogger(KakaoResultUpdateTask.class);

  protected eMsConnection KAKAO_CONNECTION = null;

  public KakaoResultUpdateTask()
  {
    setName("KakaoResultUpdateTask");
    setTaskID("KakaoResultUpdateTask");
  }

  public void execute_initiate() throws Exception
  {
    // the agent's DB, from the kakao.db.* settings, in the updator's own pool
    KAKAO_CONNECTION = ConnectionPool.getConnection(KakaoResultUpdator.moduleConnectionInformation);
  }

  public void execute_initiateError(Throwable thw)
  {
    log.error(getName(), thw);
  }

  public void release_Resource()
  {
    if (KAKAO_CONNECTION != null)
    {
      KAKAO_CONNECTION.recycle();
      KAKAO_CONNECTION = null;
    }
  }

  /**
   * Reads the agent rows whose UPDATE_CHECK_FLAG is still N and hands them over, grouped by
   * LIST_TABLE, SEND_TYPE and POST_ID (update keeps one integration lookup for all its rows). A
   * group whose update throws skips its moduleUpdate, so the flags that updateOne wrote for it stay.
   */
  public void execute() throws Exception
  {
    KakaoResultUpdator updator = new KakaoResultUpdator();
    String agentTable = eMsSystem.getProperty("kakao.agent.table");
    String query = updator.ppsParseSQL(SqlManager.getQuery("COMMON_UPDATE", "SELECT_TMS_KAKAO_LOG"), "AGENT_TABLE", agentTable, "@{", "}");

    Map<String, List<Properties>> groups = new LinkedHashMap<String, List<Properties>>();

    eMsPreparedStatement select = KAKAO_CONNECTION.prepareStatement(query, "${", "}");
    try
    {
      eMsResultSet rs = select.executeQuery(new Properties());
      while (rs.next())
      {
        Properties row = new Properties();
        rs.putToMap(row, false);
        row.setProperty("AGENT_TABLE", agentTable);
        String key = row.getProperty("LIST_TABLE", "").concat("\t").concat(row.getProperty("SEND_TYPE", "")).concat("\t").concat(row.getProperty("POST_ID", ""));
        if (!groups.containsKey(key))
        {
          groups.put(key, new ArrayList<Properties>());
        }
        groups.get(key).add(row);
      }
      rs.close();
    }
    finally
    {
      KAKAO_CONNECTION.recycleStatement(select);
    }

    if (groups.isEmpty())
      return;

    try
    {
      updator.init(eMsSystem.getProperty("kakao.update.commit"));
      for (List<Properties> rows : groups.values())
      {
        String listTable = rows.get(0).getProperty("LIST_TABLE");
        String sendType = rows.get(0).getProperty("SEND_TYPE");
        String postId = rows.get(0).getProperty("POST_ID");
        try
        {
          updator.update(rows, listTable, sendType, Collections.singletonMap(postId, postId));
          updator.moduleUpdate(rows);
        }
        catch (Exception e)
        {
          log.error("[" + sendType + "] " + listTable, e);
        }
      }
    }
    finally
    {
      updator.release();
    }
  }
}
