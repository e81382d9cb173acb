package pluto.common.log;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.log.LogUpdator;

/**
 * Base of the result updators: holds the connection of the current cycle and the added modules.
 */
public abstract class LogUpdatorImpl implements LogUpdator
{
  protected eMsConnection EMS_CONNECTION     = null;
  protected List          ADDITIONAL_MODULES = null;

  protected String        NAME               = null;

  public String getName()
  {
    return NAME;
  }

  public void setName(String name)
  {
    NAME = name;
  }

  public void init_connection(eMsConnection conn) throws Exception
  {
    EMS_CONNECTION = conn;
  }

  public void clear_connection()
  {
    EMS_CONNECTION = null;
  }

  /**
   * Runs each query of the list on the current connection with the record's values.
   */
  public void executeUpdateList(List queries, Object data) throws Exception
  {
    for (Iterator iterator = queries.iterator(); iterator.hasNext();)
    {
      eMsPreparedStatement pps = EMS_CONNECTION.prepareStatement((String) iterator.next(), "${", "}");
      try
      {
        pps.executeUpdate((Properties) data);
      } finally
      {
        pps.close();
      }
    }
  }
}
