/*
 * Rewrites a query with named marks into JDBC ? placeholders once, then binds the named values
 * from a Properties on each execute or addBatch call. The constructor records the key of each mark
 * in order, so KEYS index i maps to parameter i+1.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query whose head+KEY+tail marks (${KEY}) become JDBC parameters, bound by KEY from the
 * Properties of each call; a KEY the Properties lack is bound as NULL.
 */
public class eMsPreparedStatement
{
  private final static Logger log = LoggerFactory.getLogger(eMsPreparedStatement.class);

  private PreparedStatement STATEMENT = null;
  private List<String> KEYS = new ArrayList<String>();

  eMsPreparedStatement(Connection connection, String query, String head, String tail) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    int from = 0;
    // Example with head "${" and tail "}": "A=${X} AND B=${X}" becomes "A=? AND B=?" with KEYS [X,
    // X], so a repeated key takes one parameter per mark.
    int start = query.indexOf(head);
    while (start >= 0)
    {
      // A head with no tail after it gives end -1, and substring then throws.
      int end = query.indexOf(tail, start + head.length());
      KEYS.add(query.substring(start + head.length(), end));
      sql.append(query, from, start).append('?');
      from = end + tail.length();
      start = query.indexOf(head, from);
    }
    sql.append(query.substring(from));
    STATEMENT = connection.prepareStatement(sql.toString());
  }

  private void bind(Properties prop) throws SQLException
  {
    for (int i = 0; i < KEYS.size(); i++)
    {
      // Every value is bound with setString, so the database converts it to the column type.
      STATEMENT.setString(i + 1, prop.getProperty(KEYS.get(i)));
    }
  }

  public eMsResultSet executeQuery(Properties prop) throws SQLException
  {
    bind(prop);
    return new eMsResultSet(STATEMENT.executeQuery());
  }

  public int executeUpdate(Properties prop) throws SQLException
  {
    bind(prop);
    return STATEMENT.executeUpdate();
  }

  public void addBatch(Properties prop) throws SQLException
  {
    bind(prop);
    STATEMENT.addBatch();
  }

  public int[] executeBatch() throws SQLException
  {
    return STATEMENT.executeBatch();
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
