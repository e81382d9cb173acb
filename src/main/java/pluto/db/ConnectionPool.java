/*
 * Hands out JDBC connections wrapped in eMsConnection, reusing idle ones before opening new ones.
 * init stores the default settings for the no-argument getConnection, and eMsConnection.recycle
 * calls recycle to put a connection back on the idle list of its ConnectInfo.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Pools of JDBC connections, one per ConnectInfo. getConnection() uses the default pool that init
 * sets up (from the db.* settings at the start).
 */
public class ConnectionPool
{
  private static ConnectInfo DEFAULT_INFO = null;
  /**
   * Keyed by the ConnectInfo object itself, since ConnectInfo does not override equals, so two
   * objects with equal settings keep separate idle lists.
   */
  private static Map<ConnectInfo, LinkedList<Connection>> IDLE = new HashMap<ConnectInfo, LinkedList<Connection>>();

  public static void init(ConnectInfo info)
  {
    DEFAULT_INFO = info;
  }

  public static eMsConnection getConnection() throws Exception
  {
    return getConnection(DEFAULT_INFO);
  }

  public static eMsConnection getConnection(ConnectInfo info) throws Exception
  {
    Connection connection = null;
    synchronized (IDLE)
    {
      LinkedList<Connection> idle = IDLE.get(info);
      if (idle != null && !idle.isEmpty())
      {
        connection = idle.removeFirst();
      }
    }
    // Only a freshly opened connection runs the init query; a reused one keeps the session state
    // it already has.
    if (connection == null)
    {
      Class.forName(info.DRIVER);
      connection = DriverManager.getConnection(info.DB_URL, info.DB_UID, info.DB_PASS);
      if (info.DB_INIT_QUERY != null && info.DB_INIT_QUERY.length() > 0)
      {
        try (Statement statement = connection.createStatement())
        {
          statement.execute(info.DB_INIT_QUERY);
        }
      }
    }
    return new eMsConnection(connection, info);
  }

  static void recycle(ConnectInfo info, Connection connection)
  {
    synchronized (IDLE)
    {
      IDLE.computeIfAbsent(info, k -> new LinkedList<Connection>()).add(connection);
    }
  }
}
