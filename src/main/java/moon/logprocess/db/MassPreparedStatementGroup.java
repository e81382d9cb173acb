/*
 * Same scheme as the auto group, for the mass-send updator: ten statements built from
 * MassSendSepCodeLogUpdatorPps query constants, each tied to one list table and one connection.
 * Construct with the table, call create with an open connection, use the public statements, then
 * call close. The group does not hold the connection itself, so the caller must keep it open for
 * as long as the statements are used.
 */
package moon.logprocess.db;

import jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * The statements MassSendSepCodeLogUpdatorPps runs for one send list table, prepared on one
 * connection; @{LIST_TABLE} in the queries becomes the table.
 */
public class MassPreparedStatementGroup
{
  /**
   * Copied into the SQL by prepare, so it must be set before create.
   */
  public String               TABLE_LIST                                  = null;

  public eMsPreparedStatement PPS_UPDATE_START_60                         = null;
  public eMsPreparedStatement PPS_UPDATE_SUCCESS_60                       = null;
  public eMsPreparedStatement PPS_UPDATE_ERROR_60                         = null;
  public eMsPreparedStatement PPS_SELECT_CURRENT_ERROR_CODE               = null;
  public eMsPreparedStatement PPS_INSERT_HARDBOUNCE_SUMMARY               = null;
  public eMsPreparedStatement PPS_UPDATE_HARDBOUNCE_SUMMARY               = null;
  public eMsPreparedStatement PPS_QUERY_SELECT_INTEGRATION_LIST           = null;
  public eMsPreparedStatement PPS_QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE = null;
  public eMsPreparedStatement PPS_QUERY_INTEGRATION_LIST_SUCCESS_UPDATE   = null;
  public eMsPreparedStatement PPS_QUERY_INTEGRATION_LIST_ERROR_UPDATE     = null;

  public MassPreparedStatementGroup(String list_table)
  {
    TABLE_LIST = list_table;
  }

  /**
   * Order matters only on failure: statements prepared before the one that throws stay open and
   * later fields stay null until close.
   */
  public void create(eMsConnection conn) throws Exception
  {
    PPS_UPDATE_START_60 = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60);
    PPS_UPDATE_SUCCESS_60 = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60);
    PPS_UPDATE_ERROR_60 = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60);
    PPS_SELECT_CURRENT_ERROR_CODE = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE);
    PPS_INSERT_HARDBOUNCE_SUMMARY = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY);
    PPS_UPDATE_HARDBOUNCE_SUMMARY = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY);
    PPS_QUERY_SELECT_INTEGRATION_LIST = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_SELECT_INTEGRATION_LIST);
    PPS_QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE);
    PPS_QUERY_INTEGRATION_LIST_SUCCESS_UPDATE = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_INTEGRATION_LIST_SUCCESS_UPDATE);
    PPS_QUERY_INTEGRATION_LIST_ERROR_UPDATE = prepare(conn, MassSendSepCodeLogUpdatorPps.QUERY_INTEGRATION_LIST_ERROR_UPDATE);
  }

  protected eMsPreparedStatement prepare(eMsConnection conn, String query) throws Exception
  {
    // String.replace swaps every @{LIST_TABLE}, so a query may name the table more than once;
    // ${...} markers are left for the connection to turn into parameters.
    return conn.prepareStatement(query.replace("@{LIST_TABLE}", TABLE_LIST), "${", "}");
  }

  public void close()
  {
    // Nulls are skipped, so close may be called after a create that failed or never ran.
    eMsPreparedStatement[] all = { PPS_UPDATE_START_60, PPS_UPDATE_SUCCESS_60, PPS_UPDATE_ERROR_60, PPS_SELECT_CURRENT_ERROR_CODE, PPS_INSERT_HARDBOUNCE_SUMMARY, PPS_UPDATE_HARDBOUNCE_SUMMARY, PPS_QUERY_SELECT_INTEGRATION_LIST, PPS_QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE, PPS_QUERY_INTEGRATION_LIST_SUCCESS_UPDATE, PPS_QUERY_INTEGRATION_LIST_ERROR_UPDATE };
    for (int i = 0; i < all.length; i++)
    {
      if (all[i] != null)
        all[i].close();
    }
  }
}
