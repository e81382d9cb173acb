/*
 * Thin wrapper over a JDBC Statement: queries come back wrapped in eMsResultSet, and close logs a
 * failure instead of throwing it, so closing in cleanup code does not hide an earlier exception.
 */
package pluto.db;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class eMsStatement
{
  private final static Logger log = LoggerFactory.getLogger(eMsStatement.class);

  private Statement STATEMENT = null;

  eMsStatement(Statement statement)
  {
    STATEMENT = statement;
  }

  public eMsResultSet executeQuery(String query) throws SQLException
  {
    return new eMsResultSet(STATEMENT.executeQuery(query));
  }

  public int executeUpdate(String query) throws SQLException
  {
    return STATEMENT.executeUpdate(query);
  }

  public void close()
  {
    try
    {
      STATEMENT.close();
    }
    catch (SQLException e)
    {
      log.error("close", e);
    }
  }
}
