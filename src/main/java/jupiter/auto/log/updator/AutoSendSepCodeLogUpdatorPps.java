/*
 * Applies one delivery log record at a time, given as a Properties, to the database. Each record
 * is routed by T_TYPE and T_CODE to a start, success or error update. Those updates run through a
 * prepared-statement group that is cached per LIST_TABLE value in a static table. Along the way it
 * tallies per-domain code counts and delays, and per-POST_ID schedule counters, in maps held by
 * AutoAnalyzerMainTask. init_connection must run before update because it sets the connection and
 * clears those maps; clear_connection closes and drops every cached group.
 */
package jupiter.auto.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.db.AutoPreparedStatementGroup;
import moon.logprocess.task.AutoAnalyzerMainTask;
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

/**
 * 이밴트 LOG 서버 실시간 LOG DB Update
 * =============================================================
 * PPS 는 LIST_TABLE 별로 한번만 생성된다.
 *
 * @see pluto.common.log.LogUpdatorImpl
 */

public class AutoSendSepCodeLogUpdatorPps
        extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(AutoSendSepCodeLogUpdatorPps.class);

    /**
     * Static cache from LIST_TABLE value to its statement group, shared by all instances;
     * getPpsGroup fills it lazily and clear_connection empties it.
     */
    protected static Hashtable AUTO_PPS_GRP_PPT = new Hashtable();


    public static String QUERY_UPDATE_START_60 = null;
    public static String QUERY_UPDATE_SUCCESS_60 = null;
    public static String QUERY_UPDATE_ERROR_60 = null;
    public static String QUERY_SELECT_CURRENT_ERROR_CODE = null;
    public static String QUERY_UPDATE_DELIVER_60 = null;
    public static String QUERY_INSERT_HARDBOUNCE_SUMMARY = null;
    public static String QUERY_UPDATE_HARDBOUNCE_SUMMARY = null;
    public static String CORE_SENDER_MQ_USE_YN = null;

    public static String QUERY_SELECT_INTEGRATION_AUTO = null;
    public static String QUERY_INSERT_INTEGRATION_LOG_SEND_DATE = null;
    public static String QUERY_UPDATE_INTEGRATION_LOG_SUCCESS = null;
    public static String QUERY_UPDATE_INTEGRATION_LOG_ERROR = null;
    public static String QUERY_DELETE_INTEGRATION_QUE = null;


    static
    {
        try {

            // The property defaults to "N", which selects the plain start and success queries. "Y"
            // selects the core-sender variants, and any other value loads neither pair, so both
            // stay null.
            CORE_SENDER_MQ_USE_YN = eMsSystem.getProperty("core.sender.mq.use.yn","N");

            if ("N".equals(CORE_SENDER_MQ_USE_YN)) {
                QUERY_UPDATE_START_60 = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_START_60");
                QUERY_UPDATE_SUCCESS_60 = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_SUCCESS_60");
            }
            else if ("Y".equals(CORE_SENDER_MQ_USE_YN)) {
                QUERY_UPDATE_START_60 = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_START_CORE_SENDER_60");
                QUERY_UPDATE_SUCCESS_60 = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_SUCCESS_CORE_SENDER_60");
            }

            QUERY_UPDATE_ERROR_60 = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_ERROR_60");
            QUERY_SELECT_CURRENT_ERROR_CODE = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_SELECT_CURRENT_ERROR_CODE");
            QUERY_INSERT_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_INSERT_HARDBOUNCE_SUMMARY");
            QUERY_UPDATE_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_UPDATE_HARDBOUNCE_SUMMARY");
            QUERY_UPDATE_DELIVER_60 = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_DELIVER_60");
            QUERY_SELECT_INTEGRATION_AUTO = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_SELECT_INTEGRATION_AUTO");
            QUERY_INSERT_INTEGRATION_LOG_SEND_DATE = SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_INSERT_INTEGRATION_LOG_SEND_DATE");
            QUERY_UPDATE_INTEGRATION_LOG_SUCCESS = SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_UPDATE_INTEGRATION_LOG_SUCCESS");
            QUERY_UPDATE_INTEGRATION_LOG_ERROR = SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_UPDATE_INTEGRATION_LOG_ERROR");
            QUERY_DELETE_INTEGRATION_QUE = SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_DELETE_INTEGRATION_QUE");
        }
        catch (Exception e)
        {
            // A failure while loading any query logs only the message and ends the JVM with status
            // 1, so the class never runs with partly loaded queries.
            log.error(e.getMessage());
            System.exit(1);
        }
    }

    @Override
    public void init_connection(eMsConnection conn)
            throws Exception {
        // Both shared maps are emptied on every new connection, so domain and schedule tallies
        // start over from nothing.
        AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.clear();
        AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.clear();


        this.EMS_CONNECTION = conn;
        // This check runs after the maps are cleared, so a null connection still empties them
        // before the NullPointerException.
        if (EMS_CONNECTION == null) {
            throw new NullPointerException(this.getName() + "CONNECTION IS NULL");
        }
        if(log.isDebugEnabled()) log.debug("[AutoSendSepCodeLogUpdatorPps] <init_connection>");
        // Each additional module is handed the same connection, in iteration order.
        if (ADDITIONAL_MODULES != null) {
            log.debug("[ADDITIONAL_MODULES]:" + ADDITIONAL_MODULES.size());
            Iterator iterator = ADDITIONAL_MODULES.iterator();
            while (iterator.hasNext()) {
                LogUpdator updator = (LogUpdator) iterator.next();
                updator.init_connection(conn);
            }
        }
    }

    @Override
    public void clear_connection() {
        if(log.isDebugEnabled()) log.debug("\t\t\t[AutoSendSepCodeLogUpdatorPps] <clear_connection>");
        if (ADDITIONAL_MODULES != null) {
            Iterator iterator = ADDITIONAL_MODULES.iterator();
            while (iterator.hasNext()) {
                LogUpdator updator = (LogUpdator) iterator.next();
                updator.clear_connection();
            }
        }
        // Every cached group is closed before the table is cleared. The next update therefore
        // builds a fresh group on the current EMS_CONNECTION.
        Enumeration e = AUTO_PPS_GRP_PPT.elements();
        AutoPreparedStatementGroup PPS_GRP = null;
        while (e.hasMoreElements()) {
            PPS_GRP = (AutoPreparedStatementGroup) e.nextElement();
            if(log.isDebugEnabled()) log.debug("[PPS_GRP:close]" + PPS_GRP.TABLE_LIST);
            if (PPS_GRP != null) {
                PPS_GRP.close();
                PPS_GRP = null;
            }
        }
        AUTO_PPS_GRP_PPT.clear();
    }


    /**
     * <pre class="example">
     * {T_CODE=00, T_TYPE=54, T_DATE_SIMPLE=20050224133546}
     * {T_CODE=22, T_TYPE=55, T_DATE_SIMPLE=20050224160109}
     * </pre>
     */
    @Override
    public String update(Object obj)
            throws Exception {

        // The record must be a Properties holding T_TYPE and T_CODE, because equals is called on
        // both values below.
        Properties __LOG_DATA__ = (Properties) obj;

        String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
        String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");

        DomainUpdateBean domainBean = null;
        // One schedule bean exists per POST_ID and is created the first time that id is seen;
        // serverId is overwritten by each later record.
        ScheduleTblBean stBean = (ScheduleTblBean) AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID"));
        if (stBean == null) {
            stBean = new ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
            AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID"), stBean);
        }
        stBean.serverId = __LOG_DATA__.getProperty("SERVER_ID");
        String domain_key = "";

        // The group is fetched before any branch, so even a record that ends in "NO UPDATE"
        // creates and caches a group for a new LIST_TABLE.
        AutoPreparedStatementGroup PPS_GRP = getPpsGroup(this.EMS_CONNECTION, __LOG_DATA__.getProperty("LIST_TABLE"));

        try {
            // Domain stats skip start records (T_CODE "--") and records with no DOMAIN. For
            // example, DOMAIN "a.com" with T_DATE_YYYYMMDD "20050224" gives the key
            // "a.com_20050224". Exceptions here are only logged, so a failure in the stats does
            // not stop the database updates.
            if (!__T_CODE__.equals("--") && !StringUtil.isNull(__LOG_DATA__.getProperty("DOMAIN"))) {
                domain_key = __LOG_DATA__.getProperty("DOMAIN") + "_" + __LOG_DATA__.getProperty("T_DATE_YYYYMMDD");
                domainBean = (DomainUpdateBean) AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.get(domain_key);
                if (domainBean == null) {
                    domainBean = new DomainUpdateBean(__LOG_DATA__.getProperty("DOMAIN"), __LOG_DATA__.getProperty("T_DATE_YYYYMMDD"));
                    AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.put(domain_key, domainBean);
                }
                domainBean.SERVER_ID = __LOG_DATA__.getProperty("SERVER_ID");
                domainBean.addCodeCnt("AUTO", __T_CODE__);
                domainBean.addDur("AUTO", __T_CODE__, __LOG_DATA__.getProperty("DELAY"));
            }
        }
        catch (Exception e)
        {

            log.error("error",e);
        }
        // A missing or non-numeric STEP leaves 0, which is treated as a first send; a positive
        // value marks a queued retry.
        int __QUE_STEP__ = 0;
        try {
            __QUE_STEP__  = Integer.parseInt(__LOG_DATA__.getProperty("STEP"));
        }
        catch (Exception e) {
        }


        /* 통합 PPS QUERY -->  QUERY_SELECT_INTEGRATION_AUTO */
        Properties __INTEGRATION_DATA__ = new Properties();
        // The integration lookup runs for every record, and the first row's columns are copied
        // into __INTEGRATION_DATA__. A failure only prints the stack trace and leaves that map
        // empty, which skips all integration writes below.
        eMsResultSet integrationRS = null;
        try{
            integrationRS = PPS_GRP.PPS_QUERY_SELECT_INTEGRATION_AUTO.executeQuery(__LOG_DATA__);
            if(integrationRS.next()){
                integrationRS.putToMap(__INTEGRATION_DATA__, false);
            }else {
                log.info("integrationRS : INTEGRATION CAMPAIGN NOTHING");
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(integrationRS != null) integrationRS.close();
        }

        // A start record with a nonzero STEP returns without writing anything. Otherwise it writes
        // the start update, increments the push count and returns "START".
        if (__T_TYPE__.equals("54") && __T_CODE__.equals("--")) {
            if (__QUE_STEP__ != 0)  return "QUE OR EXT SEND";
            PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);

            /* 통합 발송 시작 로그*/
            if(__INTEGRATION_DATA__.getProperty("MSG_CODE") != null && !__INTEGRATION_DATA__.getProperty("MSG_CODE").isEmpty()){
                // Builds REQ_UID as "AA" + POST_ID + "^" + M_ID + "_" + M_ID_SEQ + "|" +
                // LIST_TABLE from index 19 on. For example, POST_ID 7, M_ID 3 and M_ID_SEQ 1 give
                // "AA7^3_1|" plus that suffix. A LIST_TABLE shorter than 19 characters throws
                // here. The key is put into the record so the integration statement can bind it.
                String reqUid = "AA" + __LOG_DATA__.getProperty("POST_ID") + "^" + __LOG_DATA__.getProperty("M_ID") + "_" + __LOG_DATA__.getProperty("M_ID_SEQ") + "|" + __LOG_DATA__.getProperty("LIST_TABLE").substring(19);

                __LOG_DATA__.put("REQ_UID", reqUid);
                PPS_GRP.PPS_QUERY_INSERT_INTEGRATION_LOG_SEND_DATE.executeUpdate(__LOG_DATA__);
            }

            stBean.addPush();
            return "START";
        }
        else if (__T_TYPE__.equals("54") && __T_CODE__.equals("00")) {

            // A retry success first reads the stored code. It stops when no row exists, or when
            // the stored code is already "00", so the same success is never applied twice.
            // putToMap copies CURRENT_CODE into the record, and later steps read it from there.
            // Exceptions are rethrown after the result set is closed.
            if (__QUE_STEP__ > 0) {
                eMsResultSet RS = null;
                try {
                    RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
                    if (!RS.next()) {
                        return "NO CURRENT DATA";
                    }
                    else {
                        RS.putToMap(__LOG_DATA__, false);
                        String curr = __LOG_DATA__.getProperty("CURRENT_CODE");
                        if (curr.equals("00")) {
                            return "BEFORE SUCCESS AND NOW SUCCESS?";
                        }
                    }

                } catch (Exception e) {
                    throw e;
                }
                finally {
                    if (RS != null) RS.close();
                }
            }

            PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);

            /* 통합 발송 성공 로그*/
            log.debug(__INTEGRATION_DATA__.getProperty("MSG_CODE"));
            if(__INTEGRATION_DATA__.getProperty("MSG_CODE") != null && !__INTEGRATION_DATA__.getProperty("MSG_CODE").isEmpty()){
                String reqUid = "AA" + __LOG_DATA__.getProperty("POST_ID") + "^" + __LOG_DATA__.getProperty("M_ID") + "_" + __LOG_DATA__.getProperty("M_ID_SEQ") +  "|" + __LOG_DATA__.getProperty("LIST_TABLE").substring(19);

                __LOG_DATA__.put("REQ_UID", reqUid);
                PPS_GRP.PPS_QUERY_UPDATE_INTEGRATION_LOG_SUCCESS.executeUpdate(__LOG_DATA__);
                PPS_GRP.PPS_QUERY_DELETE_INTEGRATION_QUE.executeUpdate(__LOG_DATA__);
            }

            // A retry success reverses the earlier failure: the error count for the stored code
            // and the fail count both go down by one. A first-time success leaves the schedule
            // counters alone.
            if (__QUE_STEP__ > 0) {
                stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));

                stBean.minusFailCnt();
                return "QUE SUCCESS OK";
            }
            else {
                return "1ST OK";
            }
        }
        else if (__T_TYPE__.equals("55") && __T_CODE__.equals("00")) {
            // A type 55 record with code "00" is acknowledged without any database write.
            return "OK";
        }
        else if (__T_TYPE__.equals("55")) {
            // A retry that reports the same code as the one already stored is skipped, with no
            // update and no change to any counter.
            if (__QUE_STEP__ > 0) {
                eMsResultSet RS = null;
                try {
                    RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
                    if (!RS.next()) {
                        return "NO CURRENT DATA";
                    }
                    else {
                        RS.putToMap(__LOG_DATA__, false);
                    }
                }
                catch (Exception e) {
                    throw e;
                }
                finally {
                    if (RS != null) {
                        RS.close();
                    }
                }
                if (__T_CODE__.equals(__LOG_DATA__.getProperty("CURRENT_CODE"))) {
                    return "QUE SAME ERROR SKIP";
                }
            }

            PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);
            /* 통합 발송 실패 로그*/
            if(__INTEGRATION_DATA__.getProperty("MSG_CODE") != null && !__INTEGRATION_DATA__.getProperty("MSG_CODE").isEmpty()){
                String reqUid = "AA" + __LOG_DATA__.getProperty("POST_ID") + "^" + __LOG_DATA__.getProperty("M_ID") + "_" + __LOG_DATA__.getProperty("M_ID_SEQ") +  "|" + __LOG_DATA__.getProperty("LIST_TABLE").substring(19) ;

                __LOG_DATA__.put("REQ_UID", reqUid);
                PPS_GRP.PPS_QUERY_UPDATE_INTEGRATION_LOG_ERROR.executeUpdate(__LOG_DATA__);
                PPS_GRP.PPS_QUERY_DELETE_INTEGRATION_QUE.executeUpdate(__LOG_DATA__);
            }

            // T_CODE is parsed as an integer, and codes up to 20 (for example "12") feed the
            // hard-bounce summary. That summary is updated first, and a row is inserted only when
            // the update matched zero rows.
            if (Integer.parseInt(__LOG_DATA__.getProperty("T_CODE")) <= 20) {
                if (PPS_GRP.PPS_UPDATE_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__) == 0) {
                    PPS_GRP.PPS_INSERT_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__);
                }
            }

            // 성공과 에러가 섞일수가 있다. (기존에 정상일수도 있고 기존에 에러였을 수도 있다)
            if (__QUE_STEP__ > 0) {
                // On retry, the error tally moves from the stored CURRENT_CODE to the new code,
                // and the fail count is left unchanged.
                stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
                stBean.addErrorCnt(__T_CODE__);
                return "QUE DEF ERROR OK";
            }
            else {
                // A first error adds both an error count for this code and a fail count.
                stBean.addErrorCnt(__T_CODE__);
                stBean.addFailCnt();
                return "FIRST ERROR OK";
            }

        }
        else {
            // Any other T_TYPE, or type 54 with a code other than "--" or "00", changes nothing.
            return "NO UPDATE";
        }


    }

    /**
     * Looks up the group by table name and creates and caches one on a miss; later records for
     * that table reuse it until clear_connection runs.
     */
    private AutoPreparedStatementGroup getPpsGroup(eMsConnection conn, String list_table) throws Exception {
        AutoPreparedStatementGroup PPS_GRP = (AutoPreparedStatementGroup) AUTO_PPS_GRP_PPT.get(list_table);
        if (PPS_GRP == null) {
            PPS_GRP = createPpsGroup(conn, list_table);
            AUTO_PPS_GRP_PPT.put(list_table, PPS_GRP);
        }
        return PPS_GRP;
    }

    private AutoPreparedStatementGroup createPpsGroup(eMsConnection conn, String list_table) throws Exception {
        log.debug("[" + list_table + "] Properties group Create !!");
        AutoPreparedStatementGroup pps_grp = new AutoPreparedStatementGroup(list_table);
        // create prepares the group's statements on the given connection; it must run before any
        // of its statements are executed.
        pps_grp.create(conn);
        return pps_grp;
    }





    public LogUpdator getLogUpdator(String __SEND_TYPE__) {
        // This updater has no sub-updater per send type, so it always returns null.
        return null;
    }

}
