package pluto.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One loan of a pooled connection. recycle() hands the connection back to its pool once; after
 * that (or after close()) this object no longer holds it, so a second recycle does nothing.
 */
public class eMsConnection
{
  private final static Logger log = LoggerFactory.getLogger(eMsConnection.class);

  private Connection CONNECTION = null;
  private ConnectInfo INFO = null;

  eMsConnection(Connection connection, ConnectInfo info)
  {
    CONNECTION = connection;
    INFO = info;
  }

  public Connection getConnection()
  {
    return CONNECTION;
  }

  public eMsStatement createStatement() throws SQLException
  {
    return new eMsStatement(CONNECTION.createStatement());
  }

  /**
   * head and tail enclose the names of the parameters in the query, as in ${KEY}.
   */
  public eMsPreparedStatement prepareStatement(String query, String head, String tail) throws SQLException
  {
    return new eMsPreparedStatement(CONNECTION, query, head, tail);
  }

  public void commit() throws SQLException
  {
    CONNECTION.commit();
  }

  public void rollback() throws SQLException
  {
    CONNECTION.rollback();
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    CONNECTION.setAutoCommit(autoCommit);
  }

  public void recycleStatement(eMsStatement statement)
  {
    statement.close();
  }

  public void recycleStatement(eMsPreparedStatement statement)
  {
    statement.close();
  }

  /**
   * Work left uncommitted is rolled back, so the next loan starts in auto-commit.
   */
  public void recycle()
  {
    if (CONNECTION == null)
    {
      return;
    }
    try
    {
      if (!CONNECTION.getAutoCommit())
      {
        CONNECTION.rollback();
        CONNECTION.setAutoCommit(true);
      }
      ConnectionPool.recycle(INFO, CONNECTION);
    }
    catch (SQLException e)
    {
      log.error("recycle", e);
      close();
    }
    CONNECTION = null;
  }

  public void close()
  {
    if (CONNECTION == null)
    {
      return;
    }
    try
    {
      CONNECTION.close();
    }
    catch (SQLException e)
    {
      log.error("close", e);
    }
    CONNECTION = null;
  }
}
