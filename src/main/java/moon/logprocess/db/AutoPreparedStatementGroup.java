/*
 * Prepares the eleven statements the auto-send updator runs against one list table on one
 * connection, and closes them again. The constructor only records the table, so create must run on
 * an open connection before any PPS_ field is used, and close releases whatever create managed to
 * prepare. The SQL text comes from static constants of AutoSendSepCodeLogUpdatorPps; this class
 * only puts the table name into it.
 */
package moon.logprocess.db;

import jupiter.auto.log.updator.AutoSendSepCodeLogUpdatorPps;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * The statements AutoSendSepCodeLogUpdatorPps runs for one send list table, prepared on one
 * connection; @{LIST_TABLE} in the queries becomes the table.
 */
public class AutoPreparedStatementGroup
{
  /**
   * Written into every query as plain text in place of @{LIST_TABLE}, so changing it after create
   * does not affect statements already prepared.
   */
  public String               TABLE_LIST                                 = null;

  public eMsPreparedStatement PPS_UPDATE_START_60                        = null;
  public eMsPreparedStatement PPS_UPDATE_SUCCESS_60                      = null;
  public eMsPreparedStatement PPS_UPDATE_ERROR_60                        = null;
  public eMsPreparedStatement PPS_SELECT_CURRENT_ERROR_CODE              = null;
  public eMsPreparedStatement PPS_INSERT_HARDBOUNCE_SUMMARY              = null;
  public eMsPreparedStatement PPS_UPDATE_HARDBOUNCE_SUMMARY              = null;
  public eMsPreparedStatement PPS_QUERY_SELECT_INTEGRATION_AUTO          = null;
  public eMsPreparedStatement PPS_QUERY_INSERT_INTEGRATION_LOG_SEND_DATE = null;
  public eMsPreparedStatement PPS_QUERY_UPDATE_INTEGRATION_LOG_SUCCESS   = null;
  public eMsPreparedStatement PPS_QUERY_UPDATE_INTEGRATION_LOG_ERROR     = null;
  public eMsPreparedStatement PPS_QUERY_DELETE_INTEGRATION_QUE           = null;

  public AutoPreparedStatementGroup(String list_table)
  {
    TABLE_LIST = list_table;
  }

  /**
   * Fields are filled in this order; if one prepare throws, the ones before it stay open and the
   * rest stay null, and close copes with that state.
   */
  public void create(eMsConnection conn) throws Exception
  {
    PPS_UPDATE_START_60 = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60);
    PPS_UPDATE_SUCCESS_60 = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60);
    PPS_UPDATE_ERROR_60 = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60);
    PPS_SELECT_CURRENT_ERROR_CODE = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE);
    PPS_INSERT_HARDBOUNCE_SUMMARY = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY);
    PPS_UPDATE_HARDBOUNCE_SUMMARY = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY);
    PPS_QUERY_SELECT_INTEGRATION_AUTO = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_SELECT_INTEGRATION_AUTO);
    PPS_QUERY_INSERT_INTEGRATION_LOG_SEND_DATE = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_INSERT_INTEGRATION_LOG_SEND_DATE);
    PPS_QUERY_UPDATE_INTEGRATION_LOG_SUCCESS = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_INTEGRATION_LOG_SUCCESS);
    PPS_QUERY_UPDATE_INTEGRATION_LOG_ERROR = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_INTEGRATION_LOG_ERROR);
    PPS_QUERY_DELETE_INTEGRATION_QUE = prepare(conn, AutoSendSepCodeLogUpdatorPps.QUERY_DELETE_INTEGRATION_QUE);
  }

  protected eMsPreparedStatement prepare(eMsConnection conn, String query) throws Exception
  {
    // The table goes in first as text; what remains between ${ and } are the named parameters the
    // statement fills from a record when it runs.
    return conn.prepareStatement(query.replace("@{LIST_TABLE}", TABLE_LIST), "${", "}");
  }

  public void close()
  {
    // Gathered into an array so one null-checked loop closes every statement, including after a
    // create that never ran or stopped part way.
    eMsPreparedStatement[] all = { PPS_UPDATE_START_60, PPS_UPDATE_SUCCESS_60, PPS_UPDATE_ERROR_60, PPS_SELECT_CURRENT_ERROR_CODE, PPS_INSERT_HARDBOUNCE_SUMMARY, PPS_UPDATE_HARDBOUNCE_SUMMARY, PPS_QUERY_SELECT_INTEGRATION_AUTO, PPS_QUERY_INSERT_INTEGRATION_LOG_SEND_DATE, PPS_QUERY_UPDATE_INTEGRATION_LOG_SUCCESS, PPS_QUERY_UPDATE_INTEGRATION_LOG_ERROR, PPS_QUERY_DELETE_INTEGRATION_QUE };
    for (int i = 0; i < all.length; i++)
    {
      if (all[i] != null)
        all[i].close();
    }
  }
}
