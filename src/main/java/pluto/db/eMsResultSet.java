package pluto.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class eMsResultSet
{
  private final static Logger log = LoggerFactory.getLogger(eMsResultSet.class);

  private ResultSet RESULT_SET = null;

  eMsResultSet(ResultSet resultSet)
  {
    RESULT_SET = resultSet;
  }

  public boolean next() throws SQLException
  {
    return RESULT_SET.next();
  }

  public String getString(String column) throws SQLException
  {
    return RESULT_SET.getString(column);
  }

  /**
   * Puts each column of the current row under its name (upper-cased when upper is true; H2 gives
   * unquoted names in upper case anyway); NULL columns are left out.
   */
  public void putToMap(Properties prop, boolean upper) throws SQLException
  {
    ResultSetMetaData meta = RESULT_SET.getMetaData();
    for (int i = 1; i <= meta.getColumnCount(); i++)
    {
      String value = RESULT_SET.getString(i);
      if (value != null)
      {
        prop.setProperty(upper ? meta.getColumnLabel(i).toUpperCase() : meta.getColumnLabel(i), value);
      }
    }
  }

  public void close()
  {
    try
    {
      RESULT_SET.close();
    }
    catch (SQLException e)
    {
      log.error("close", e);
    }
  }
}
