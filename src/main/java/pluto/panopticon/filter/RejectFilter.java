/*
 * Loads a campaign's reject list from the DB and tests spools against it. getFilterInstance runs
 * the configured query with the task properties as named parameters, sorting rows by REJECT_TYPE
 * into the two sets; isFiltered then matches a spool's member ID or domain against them.
 */
package pluto.panopticon.filter;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;

import venus.spool.common.parser.SpoolAnalyzer;

/**
 * A campaign's reject rules: the member IDs (REJECT_TYPE M) and domains (REJECT_TYPE D) whose
 * spools the send run drops.
 */
public class RejectFilter
{
  private final static Logger log = LoggerFactory.getLogger(RejectFilter.class);

  private static String QUERY_SELECT_REJECT_FILTER = null;

  static
  {
    try
    {
      QUERY_SELECT_REJECT_FILTER = SqlManager.getQuery("MASS_SEND", "QUERY_SELECT_REJECT_FILTER");
    }
    catch (Exception e)
    {
      log.error("Exception", e);
      // The filter cannot work without its query, so a failure to load it ends the process when
      // the class is first used.
      System.exit(1);
    }
  }

  protected Set MEMBER_IDS = new HashSet();
  protected Set DOMAINS = new HashSet();

  /**
   * The rules of the campaign (POST_ID) of the task properties, or null when it has none.
   */
  public static RejectFilter getFilterInstance(Properties taskProperty) throws Exception
  {
    RejectFilter filter = new RejectFilter();
    eMsConnection conn = null;
    eMsPreparedStatement pstmt = null;
    try
    {
      conn = ConnectionPool.getConnection();
      pstmt = conn.prepareStatement(QUERY_SELECT_REJECT_FILTER, "${", "}");
      eMsResultSet rs = pstmt.executeQuery(taskProperty);
      while (rs.next())
      {
        if ("D".equals(rs.getString("REJECT_TYPE")))
        {
          filter.DOMAINS.add(rs.getString("REJECT_VALUE"));
        }
        else
        {
          // Any REJECT_TYPE other than D, including NULL, counts as a member ID.
          filter.MEMBER_IDS.add(rs.getString("REJECT_VALUE"));
        }
      }
      rs.close();
    }
    finally
    {
      if (conn != null)
      {
        conn.recycleStatement(pstmt);
        // Runs on success and failure alike, returning the connection to its pool.
        conn.recycle();
      }
    }
    if (filter.MEMBER_IDS.isEmpty() && filter.DOMAINS.isEmpty())
    {
      // An empty filter is returned as null, so callers must check for null before isFiltered.
      return null;
    }
    return filter;
  }

  public boolean isFiltered(SpoolAnalyzer analyzer) throws Exception
  {
    return MEMBER_IDS.contains(analyzer.getMemberID()) || DOMAINS.contains(analyzer.getDomain());
  }
}
