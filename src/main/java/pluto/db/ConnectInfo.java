package pluto.db;

/**
 * Where and how to connect: the key of one pool in ConnectionPool.
 */
public class ConnectInfo
{
  String DRIVER = null;
  String DB_URL = null;
  String DB_UID = null;
  String DB_PASS = null;
  /**
   * Run on every new connection when set.
   */
  String DB_INIT_QUERY = null;
  String DB_BASE_CHARSET = null;
  String DB_OUT_CHARSET = null;
  String DB_IN_CHARSET = null;

  public void setDRIVER(String driver)
  {
    DRIVER = driver;
  }

  public void setDB_URL(String url)
  {
    DB_URL = url;
  }

  public void setDB_UID(String uid)
  {
    DB_UID = uid;
  }

  public void setDB_PASS(String pass)
  {
    DB_PASS = pass;
  }

  public void setDB_INIT_QUERY(String query)
  {
    DB_INIT_QUERY = query;
  }

  public void setDB_BASE_CHARSET(String charset)
  {
    DB_BASE_CHARSET = charset;
  }

  public void setDB_OUT_CHARSET(String charset)
  {
    DB_OUT_CHARSET = charset;
  }

  public void setDB_IN_CHARSET(String charset)
  {
    DB_IN_CHARSET = charset;
  }
}
