/*
 * Applies mass-send log records to the database and to shared in-memory counters. Each update call
 * takes a Properties record, fetches a cached statement group for its LIST_TABLE, and branches on
 * T_TYPE and T_CODE to record a send start, a success or an error. It can also update the
 * integration list and the hard-bounce summary. Counters go into the schedule and domain tables
 * held by JupiterAnalyzerMainTask. init_connection must run before update, because update builds
 * statement groups from EMS_CONNECTION; clear_connection closes every cached group. SQL is loaded
 * once in the static block, and the start and success queries depend on core.sender.mq.use.yn.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.db.MassPreparedStatementGroup;
import moon.logprocess.task.JupiterAnalyzerMainTask;
import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.log.LogUpdator;
import pluto.util.StringUtil;

public class MassSendSepCodeLogUpdatorPps extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(MassSendSepCodeLogUpdatorPps.class);

    /**
     * Statement groups keyed by LIST_TABLE value; static, so shared by all instances, filled
     * lazily by getPpsGroup and emptied by clear_connection.
     */
    protected static Hashtable MASS_PPS_GRP_PPT = new Hashtable();

    public static String QUERY_UPDATE_START_60 = null;
    public static String QUERY_UPDATE_SUCCESS_60 = null;
    public static String QUERY_UPDATE_ERROR_60 = null;
    public static String QUERY_SELECT_CURRENT_ERROR_CODE = null;
    public static String QUERY_INSERT_HARDBOUNCE_SUMMARY = null;
    public static String QUERY_UPDATE_HARDBOUNCE_SUMMARY = null;
    public static String QUERY_UPDATE_DELIVER_60 = null;

    public static String CORE_SENDER_MQ_USE_YN = null;

    public static String QUERY_SELECT_INTEGRATION_LIST = null;
    public static String QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE = null;
    public static String QUERY_INTEGRATION_LIST_SUCCESS_UPDATE = null;
    public static String QUERY_INTEGRATION_LIST_ERROR_UPDATE = null;

    static {
        try {
            // Defaults to "N", which selects the plain start and success queries; "Y" selects the
            // core-sender variants, and for any other value those two fields stay null.
            CORE_SENDER_MQ_USE_YN = eMsSystem.getProperty("core.sender.mq.use.yn", "N");

            if("N".equals(CORE_SENDER_MQ_USE_YN)) {
                QUERY_UPDATE_START_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_START_60");
                QUERY_UPDATE_SUCCESS_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_SUCCESS_60");
            } else if("Y".equals(CORE_SENDER_MQ_USE_YN)) {
                QUERY_UPDATE_START_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_START_CORE_SENDER_60");
                QUERY_UPDATE_SUCCESS_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_SUCCESS_CORE_SENDER_60");
            }

            QUERY_UPDATE_ERROR_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_ERROR_60");
            QUERY_SELECT_CURRENT_ERROR_CODE = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_SELECT_CURRENT_ERROR_CODE");
            QUERY_INSERT_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_INSERT_HARDBOUNCE_SUMMARY");
            QUERY_UPDATE_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_UPDATE_HARDBOUNCE_SUMMARY");
            QUERY_UPDATE_DELIVER_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_DELIVER_60");

            QUERY_SELECT_INTEGRATION_LIST = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_SELECT_INTEGRATION_LIST");
            QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE = SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE");
            QUERY_INTEGRATION_LIST_SUCCESS_UPDATE = SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_INTEGRATION_LIST_SUCCESS_UPDATE");
            QUERY_INTEGRATION_LIST_ERROR_UPDATE = SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_INTEGRATION_LIST_ERROR_UPDATE");

        } catch (Exception e) {
            // A failure while loading any query exits the process with status 1 instead of leaving
            // fields unset.
            log.error("Exception", e);
            System.exit(1);
        }
    }


    public void init_connection(eMsConnection conn) throws Exception {
        // Clearing the shared domain and schedule tables here stops counters from an earlier
        // connection carrying over into this one.
        JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.clear();
        JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.clear();

        EMS_CONNECTION = conn;
        if (EMS_CONNECTION == null)
            throw new NullPointerException(getName() + "CONNECTION IS NULL");

        if (ADDITIONAL_MODULES != null) {

            log.debug("[ADDITIONAL_MODULES]:" + ADDITIONAL_MODULES.size());

            // Each additional module receives the same connection, in list order.
            for (Iterator iterator = ADDITIONAL_MODULES.iterator(); iterator.hasNext(); )
                ((LogUpdator) iterator.next()).init_connection(conn);
        }
    }

    public void clear_connection() {

        // Additional modules are cleared first, then each cached group is closed and the cache
        // emptied, so the next update recreates groups on whatever connection init_connection
        // sets.
        if (ADDITIONAL_MODULES != null) {
            for (Iterator iterator = ADDITIONAL_MODULES.iterator(); iterator.hasNext(); )
                ((LogUpdator) iterator.next()).clear_connection();
        }

        MassPreparedStatementGroup PPS_GRP;

        for (Enumeration e = MASS_PPS_GRP_PPT.elements(); e.hasMoreElements();) {

            PPS_GRP = (MassPreparedStatementGroup) e.nextElement();

            if (log.isDebugEnabled())
                log.debug("[PPS_GRP:close]" + PPS_GRP.TABLE_LIST);

            if (PPS_GRP != null) {
                PPS_GRP.close();
                PPS_GRP = null;
            }
        }
        MASS_PPS_GRP_PPT.clear();
    }

    public String update(Object data) throws Exception {

        // T_TYPE and T_CODE are compared with equals on the left below, so both must be present in
        // the record.
        Properties __LOG_DATA__ = (Properties) data;

        String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
        String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");

        DomainUpdateBean domainBean = null;
        // One schedule bean per POST_ID, created on first sight and reused; its serverId is
        // overwritten by every record.
        ScheduleTblBean stBean = (ScheduleTblBean) JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID"));
        if (stBean == null) {
            stBean = new ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
            JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID"), stBean);
        }
        stBean.serverId = __LOG_DATA__.getProperty("SERVER_ID");

        String domain_key = "";

        // Fetched before branching so every path below uses the same group of statements.
        MassPreparedStatementGroup PPS_GRP = getPpsGroup(EMS_CONNECTION, __LOG_DATA__.getProperty("LIST_TABLE"));


        try {
            // Domain statistics skip start records (T_CODE "--") and records without DOMAIN; the
            // key joins domain and day with "_", giving one bean per domain per day. Failures are
            // only logged and do not stop the update.
            if (!__T_CODE__.equals("--") && !StringUtil.isNull(__LOG_DATA__.getProperty("DOMAIN"))) {
                domain_key = __LOG_DATA__.getProperty("DOMAIN") + "_" + __LOG_DATA__.getProperty("T_DATE_YYYYMMDD");

                domainBean = (DomainUpdateBean) JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.get(domain_key);
                if (domainBean == null) {
                    domainBean = new DomainUpdateBean(__LOG_DATA__.getProperty("DOMAIN"), __LOG_DATA__.getProperty("T_DATE_YYYYMMDD"));
                    JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.put(domain_key, domainBean);
                }
                domainBean.SERVER_ID = __LOG_DATA__.getProperty("SERVER_ID");
                domainBean.addCodeCnt("MASS", __T_CODE__);
                domainBean.addDur("MASS", __T_CODE__, __LOG_DATA__.getProperty("DELAY"));
            }
        } catch (Exception e) {
            log.error("error", e);
        }

        int __QUE_STEP__ = 0;

        try {
            // A missing or non-numeric STEP leaves the step at 0, which the branches treat as a
            // first attempt.
            __QUE_STEP__ = Integer.parseInt(__LOG_DATA__.getProperty("STEP"));
        } catch (Exception ignore) {
        }


        // 연동 메시징 캠페인 정보를 조회하여 연동 리스트 및 개별 데이터의 결과를 업데이트 한다.
        Properties __INTEGRATION_DATA__ = new Properties();

        eMsResultSet integrationRS = null;
        try {
            // This lookup runs for every record, even those ending in "OK" or "NO UPDATE"; only
            // the first row is copied, and on any error the map stays empty so the integration
            // updates below are skipped.
            integrationRS = PPS_GRP.PPS_QUERY_SELECT_INTEGRATION_LIST.executeQuery(__LOG_DATA__);
            if (integrationRS.next()) {
                integrationRS.putToMap(__INTEGRATION_DATA__, false);
            } else {
                log.info("integrationRS : INTEGRATION CAMPAIGN NOTHING");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (integrationRS != null) integrationRS.close();
        }


        // Type 54 with "--" is a send start; a non-zero step returns before any update, so only
        // first attempts record a start.
        if (__T_TYPE__.equals("54") && __T_CODE__.equals("--")) {
            if (__QUE_STEP__ != 0)
                return "QUE OR EXT SEND";


            log.debug("__LOG_DATA__: {}", __LOG_DATA__);
            PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);

            // 연동 메시징이면 실제 발송일 업데이트
            if(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY") != null && !"".equals(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"))) {
                // Copies the integration key into the record so the integration statement can bind
                // it as a parameter.
                __LOG_DATA__.put("IF_CAMP_KEY", __INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"));
                PPS_GRP.PPS_QUERY_INTEGRATION_LIST_SEND_DATE_UPDATE.executeUpdate(__LOG_DATA__);
            }

            // Counted only after both database updates succeed, since an exception above leaves
            // this line unreached.
            stBean.addPush();
            return "START";

        } else if (__T_TYPE__.equals("54") && __T_CODE__.equals("00")) {




            // On a retry the stored code is read into the record as CURRENT_CODE; no row returns
            // "NO CURRENT DATA", and a stored "00" returns before a second success is written.
            if (__QUE_STEP__ > 0) {
                eMsResultSet RS = null;
                try {

                    RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);

                    if (!RS.next())
                        return "NO CURRENT DATA";

                    RS.putToMap(__LOG_DATA__, false);

                    String curr = __LOG_DATA__.getProperty("CURRENT_CODE");
                    if (curr.equals("00"))
                        return "BEFORE SUCCESS AND NOW SUCCESS?";

                } catch (Exception e) {
                    throw e;
                } finally {
                    if (RS != null)
                        RS.close();
                }
            }

            PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);

            // 연동 메시징이면 처리
            log.debug(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"));
            if(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY") != null && !"".equals(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"))) {
                __LOG_DATA__.put("IF_CAMP_KEY", __INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"));
                // FILE integration gets RES_TO_FILE "N"; every other integration type, including
                // none, gets "Y".
                if("FILE".equals(__INTEGRATION_DATA__.getProperty("INTEGRATION_TYPE"))) {        // 결과 전달 방법
                    __LOG_DATA__.put("RES_TO_FILE", "N");
                } else {
                    __LOG_DATA__.put("RES_TO_FILE", "Y");
                }
                PPS_GRP.PPS_QUERY_INTEGRATION_LIST_SUCCESS_UPDATE.executeUpdate(__LOG_DATA__);
            }


            if (__QUE_STEP__ > 0) {
                // A retry that succeeds takes back the error counted for the previous code and one
                // failure, so a recipient that failed then succeeded is not left counted as
                // failed.
                stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
                stBean.minusFailCnt();
                return "QUE SUCCESS OK";
            }

            return "1ST OK";

        } else if (__T_TYPE__.equals("55") && __T_CODE__.equals("00")) {
            // Type 55 with "00" returns without touching the database.
            return "OK";

        } else if (__T_TYPE__.equals("55")) {

            if (__QUE_STEP__ > 0) {
                eMsResultSet RS = null;
                try {

                    // CURRENT_CODE is loaded here for the same-code check below and for moving the
                    // error count at the end.
                    RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);

                    if (!RS.next())
                        return "NO CURRENT DATA";

                    RS.putToMap(__LOG_DATA__, false);

                } catch (Exception e) {
                    throw e;
                } finally {
                    if (RS != null)
                        RS.close();
                }
                // A retry reporting the stored code again changes nothing; for example stored "11"
                // and T_CODE "11" returns "QUE SAME ERROR SKIP".
                if (__T_CODE__.equals(__LOG_DATA__.getProperty("CURRENT_CODE"))) {
                    return "QUE SAME ERROR SKIP";
                }
            }
            log.info("__LOG_DATA__: {}", __LOG_DATA__);
            PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);

            // 연동 메시징이면 처리
            if(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY") != null && !"".equals(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"))) {
                __LOG_DATA__.put("IF_CAMP_KEY", __INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"));
                if("FILE".equals(__INTEGRATION_DATA__.getProperty("INTEGRATION_TYPE"))) {        // 결과 전달 방법
                    __LOG_DATA__.put("RES_TO_FILE", "N");
                } else {
                    __LOG_DATA__.put("RES_TO_FILE", "Y");
                }
                PPS_GRP.PPS_QUERY_INTEGRATION_LIST_ERROR_UPDATE.executeUpdate(__LOG_DATA__);
            }

            // Numeric codes up to 20 count as hard bounces. A non-numeric T_CODE throws here,
            // after the error update has already run.
            if (Integer.parseInt(__LOG_DATA__.getProperty("T_CODE")) <= 20) {
                try {
                    // Update first and insert only when no row matched, so each key keeps a single
                    // summary row.
                    if (PPS_GRP.PPS_UPDATE_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__) == 0) {
                        PPS_GRP.PPS_INSERT_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__);
                    }
                } catch (Exception e) {
                    throw e;
                } finally {

                }
            }

            if (__QUE_STEP__ > 0) {
                // On a retry the error count moves from the old code to the new one; the fail
                // count stays, since the recipient was already counted as failed.
                stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
                stBean.addErrorCnt(__T_CODE__);
                return "QUE DEF ERROR OK";
            }

            // A first error counts both the code and one failure.
            stBean.addErrorCnt(__T_CODE__);
            stBean.addFailCnt();
            return "FIRST ERROR OK";
        }

        // Reached by any type other than 54 or 55, or type 54 with a code other than "--" or "00".
        return "NO UPDATE";

    }

    /**
     * The conn argument is only used when the group is first created; later calls return the
     * cached group whatever connection is passed.
     */
    private MassPreparedStatementGroup getPpsGroup(eMsConnection conn, String list_table) throws Exception {
        MassPreparedStatementGroup PPS_GRP = (MassPreparedStatementGroup) MASS_PPS_GRP_PPT.get(list_table);
        if (PPS_GRP == null) {
            PPS_GRP = createPpsGroup(conn, list_table);
            MASS_PPS_GRP_PPT.put(list_table, PPS_GRP);
        }
        return (PPS_GRP);
    }

    private MassPreparedStatementGroup createPpsGroup(eMsConnection conn, String list_table) throws Exception {

        log.debug("[" + list_table + "] Properties group Create !!");

        // The group is named by the list table and bound to conn through create before it is
        // cached.
        MassPreparedStatementGroup pps_grp = new MassPreparedStatementGroup(list_table);
        pps_grp.create(conn);
        return (pps_grp);
    }

    public LogUpdator getLogUpdator(String __SEND_TYPE__) {
        // Always returns null; no per-send-type updater is provided.
        return null;
    }

}
