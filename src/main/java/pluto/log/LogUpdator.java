package pluto.log;

import pluto.db.eMsConnection;

/**
 * Writes result records into the DB: one connection cycle is init_connection, update for each
 * record, clear_connection.
 */
public interface LogUpdator
{
  public void init_connection(eMsConnection conn) throws Exception;

  public void clear_connection();

  public String update(Object data) throws Exception;
}
