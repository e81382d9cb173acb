/*
 * Turns the result log files written by the SmtpLogger channel into database updates. execute
 * scans the log directory in name order and passes each file whose time stamp is far enough in the
 * past to analyze, which routes every line by its STYPE to the mass, auto or resend updator, then
 * writes the counts gathered in the shared static tables and commits. The three updators share one
 * connection with auto-commit off, so a file's records and counts land in one transaction, and a
 * file is renamed only after that commit. execute_initiate must run before execute, and
 * release_Resource returns the connection to the pool.
 */
package moon.logprocess.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Pattern;

import jupiter.auto.log.updator.AutoSendSepCodeLogUpdatorPps;
import jupiter.auto.log.updator.ResendLogUpdator;
import jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps;
import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.io.DirectoryFileList;
import pluto.io.HeadTailFilenameFilter;
import pluto.lang.eMsLocale;
import pluto.log.LogChannel;
import pluto.log.LogUpdator;
import pluto.log.SmtpLogger;
import pluto.schedule.Task;
import pluto.util.convert.DelimConvertor;
import pluto.util.xml.XMLUtil;

/**
 * Reads the result log files that the SmtpLogger channel has closed and hands each record to the
 * updator of its send type, one connection cycle per file; a file done is renamed with DONE_SURFIX.
 */
public class JupiterAnalyzerMainTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(JupiterAnalyzerMainTask.class);

    /** DOMAIN_YYYYMMDD -> DomainUpdateBean, filled by MassSendSepCodeLogUpdatorPps */
    public static Hashtable     MASS_DOMAIN_PPT   = new Hashtable();
    /** POST_ID -> ScheduleTblBean, filled by MassSendSepCodeLogUpdatorPps */
    public static Hashtable     MASS_SCHEDULE_PPT = new Hashtable();

    /**
     * Appended after the whole name of a committed file, which moves FILE_NAME_SURFIX off the end
     * of the name.
     */
    public final static String  DONE_SURFIX       = ".done";

    /** the rollover check interval of TimeStampLogChannel */
    protected final static long ROLLOVER_CHECK    = 60000;

    /**
     * One connection for the task's whole life, taken in execute_initiate with auto-commit off, so
     * each file is committed or rolled back explicitly in analyze.
     */
    protected eMsConnection     EMS_CONNECTION    = null;

    protected String            BASE_DIRECTORY    = null;
    protected String            FILE_NAME_PREFIX  = null;
    protected String            FILE_NAME_SURFIX  = null;
    /**
     * SimpleDateFormat pattern of the stamp between prefix and suffix in each file name; it also
     * sets how finely the age limit is compared.
     */
    protected String            TIME_STAMP        = null;

    /**
     * Created once with the task and reused for every file; analyze lends them the connection and
     * clears it again after each file.
     */
    protected LogUpdator        MASS_UPDATOR      = new MassSendSepCodeLogUpdatorPps();
    protected LogUpdator        AUTO_UPDATOR      = new AutoSendSepCodeLogUpdatorPps();
    protected LogUpdator        RESEND_UPDATOR    = new ResendLogUpdator();

    public JupiterAnalyzerMainTask() {
        setName("JupiterAnalyzerMainTask");
        setTaskID("JupiterAnalyzerMainTask");
    }

    /**
     * Takes the file rule of the SmtpLogger channel from the element that set it up.
     */
    public void execute_initiate() throws Exception {
        // Reads the same configuration element the log channel uses, so the task looks where the
        // channel writes and parses the names it makes.
        Element element = LogChannel.getRule("SmtpLogger");
        BASE_DIRECTORY = XMLUtil.getSubElementAttribute(element, "DIRECTORY", "value");
        FILE_NAME_PREFIX = XMLUtil.getSubElementAttribute(element, "PREFIX", "value");
        FILE_NAME_SURFIX = XMLUtil.getSubElementAttribute(element, "SURFIX", "value");
        TIME_STAMP = XMLUtil.getSubElementAttribute(element, "TIMESTAMP", "value");
        EMS_CONNECTION = ConnectionPool.getConnection();
        // Without this each update would commit on its own, and a rollback after a failure could
        // not undo the records already applied.
        EMS_CONNECTION.setAutoCommit(false);
    }

    /**
     * A file is closed when its time stamp is older than the stamp of one rollover check ago: the
     * channel may still write to the previous file until its next check. A file that fails stays
     * for the next run.
     */
    public void execute() throws Exception {
        // A missing path or one that is not a directory is not an error; the run does nothing.
        if (!new File(BASE_DIRECTORY).isDirectory())
            return;

        SimpleDateFormat format = new SimpleDateFormat(TIME_STAMP);
        // Formatting and parsing back truncates the limit to the pattern's precision. With an
        // hourly pattern such as yyyyMMddHH and a current time of 10:00:30, one minute earlier is
        // 09:59:30, which becomes 09:00; a file stamped 09 is not before it and waits, while one
        // stamped 08 is analyzed.
        Date limit = format.parse(format.format(new Date(System.currentTimeMillis() - ROLLOVER_CHECK)));
        HeadTailFilenameFilter filter = new HeadTailFilenameFilter(FILE_NAME_PREFIX, FILE_NAME_SURFIX);

        DirectoryFileList files = new DirectoryFileList(BASE_DIRECTORY, FILE_NAME_SURFIX);
        // File compares by path, so files run in name order; with a sortable stamp that is oldest
        // first.
        Collections.sort(files);
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            if (!filter.accept(file.getParentFile(), file.getName()))
                continue;
            // Cut by length, which relies on the filter having matched the prefix at the start and
            // the suffix at the end.
            String stamp = file.getName().substring(FILE_NAME_PREFIX.length(), file.getName().length() - FILE_NAME_SURFIX.length());
            try {
                if (format.parse(stamp).before(limit))
                    analyze(file);
            } catch (Exception e) {
                // A stamp that does not parse or a file that fails in analyze is logged here and
                // the loop goes on; the file keeps its name and is tried again on the next run.
                log.error(file.getPath(), e);
            }
        }
    }

    protected void analyze(File file) throws Exception {
        log.info("analyze {}", file.getPath());
        // Every updator gets the connection before any line is read, since records of all three
        // types may be mixed in one file.
        MASS_UPDATOR.init_connection(EMS_CONNECTION);
        AUTO_UPDATOR.init_connection(EMS_CONNECTION);
        RESEND_UPDATOR.init_connection(EMS_CONNECTION);
        // Decoded with the file-system charset from eMsLocale, which must match what the writer
        // used.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0)
                    continue;
                Properties record = toRecord(line);
                // "CAMP" and "MASS" share the mass updator; a missing STYPE or any other value
                // gives null.
                LogUpdator updator = getUpdator(record.getProperty("STYPE"));
                if (updator == null) {
                    log.warn("no updator for {}", line);
                    continue;
                }
                // A record that fails is logged and the rest of the file goes on.
                try {
                    String result = updator.update(record);
                    if (log.isDebugEnabled())
                        log.debug(result + " : " + line);
                } catch (Exception e) {
                    log.error(line, e);
                }
            }
            // Counts are written once per file, after all its lines, from the static tables the
            // updators filled while this file was read.
            writeCount("MASS", MASS_SCHEDULE_PPT, MASS_DOMAIN_PPT, SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_SCHEDULE_CNT"));
            writeCount("AUTO", AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT, AutoAnalyzerMainTask.AUTO_DOMAIN_PPT, SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_SCHEDULE_CNT"));
            // Cleared on the success path and in the catch, so no updator keeps a reference to the
            // connection between files.
            clear_connection();
            EMS_CONNECTION.commit();
        } catch (Exception e) {
            clear_connection();
            // Undoes every record and count of the file; the exception is rethrown so execute logs
            // it and the rename below is skipped.
            EMS_CONNECTION.rollback();
            throw e;
        } finally {
            reader.close();
        }
        // Reached only after commit; a failed rename is logged and the file keeps its name.
        if (!file.renameTo(new File(file.getPath() + DONE_SURFIX)))
            log.error("rename failed {}", file.getPath());
    }

    protected void clear_connection() {
        MASS_UPDATOR.clear_connection();
        AUTO_UPDATOR.clear_connection();
        RESEND_UPDATOR.clear_connection();
    }

    protected LogUpdator getUpdator(String stype) {
        if ("CAMP".equals(stype) || "MASS".equals(stype))
            return MASS_UPDATOR;
        if ("AUTO".equals(stype))
            return AUTO_UPDATOR;
        if ("RESEND".equals(stype))
            return RESEND_UPDATOR;
        return null;
    }

    /**
     * One line back into the fields SmtpLogger wrote; empty fields are left out. The sender's codes
     * become the updators' ones: start 54/00 is T_CODE "--", success 54/10 is T_CODE "00".
     */
    protected Properties toRecord(String line) {
        Properties record = new Properties();
        // Pattern.quote makes the delimiter literal even if it holds regex characters, and the
        // limit -1 keeps trailing empty fields so each value stays at the index of its name in
        // SmtpLogger.FIELDS; values past the last name are dropped.
        String[] values = line.split(Pattern.quote(DelimConvertor.DELIM), -1);
        for (int i = 0; i < values.length && i < SmtpLogger.FIELDS.length; i++) {
            if (values[i].length() > 0)
                record.setProperty(SmtpLogger.FIELDS[i], DelimConvertor.decode(values[i]));
        }
        // M_ID was escaped by its writer before SmtpLogger escaped the field.
        if (record.getProperty("M_ID") != null)
            record.setProperty("M_ID", DelimConvertor.decode(record.getProperty("M_ID")));

        // Every non-digit is stripped, so a stamp written with separators still yields its digits;
        // the first 8 give the day and the first 14 the full stamp, and with fewer than 14 digits
        // neither field is set.
        String digits = record.getProperty("T_DATE", "").replaceAll("[^0-9]", "");
        if (digits.length() >= 14) {
            record.setProperty("T_DATE_YYYYMMDD", digits.substring(0, 8));
            record.setProperty("T_DATE_SIMPLE", digits.substring(0, 14));
        }

        // Only T_TYPE 54 is remapped; other types, and 54 with codes other than 00 and 10, pass
        // through unchanged.
        if ("54".equals(record.getProperty("T_TYPE"))) {
            if ("00".equals(record.getProperty("T_CODE")))
                record.setProperty("T_CODE", "--");
            else if ("10".equals(record.getProperty("T_CODE")))
                record.setProperty("T_CODE", "00");
        }
        return record;
    }

    /**
     * Adds what the beans counted to the schedule, error code and domain counters.
     */
    protected void writeCount(String stype, Hashtable schedules, Hashtable domains, String scheduleQuery) throws Exception {
        // Every statement is prepared per call and closed in finally, within the file's
        // transaction.
        eMsPreparedStatement updateSchedule = EMS_CONNECTION.prepareStatement(scheduleQuery, "${", "}");
        eMsPreparedStatement updateError = EMS_CONNECTION.prepareStatement(SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_UPDATE_ERROR_CNT"), "${", "}");
        eMsPreparedStatement insertError = EMS_CONNECTION.prepareStatement(SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_INSERT_ERROR_CNT"), "${", "}");
        eMsPreparedStatement updateDomain = EMS_CONNECTION.prepareStatement(SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_UPDATE_DOMAIN_CNT"), "${", "}");
        eMsPreparedStatement insertDomain = EMS_CONNECTION.prepareStatement(SqlManager.getQuery("SEND_LOG_UPDATE", "QUERY_INSERT_DOMAIN_CNT"), "${", "}");
        try {
            Properties prop = new Properties();
            for (Enumeration e = schedules.elements(); e.hasMoreElements();) {
                ScheduleTblBean bean = (ScheduleTblBean) e.nextElement();
                // prop is reused: cleared per bean, but ERROR_CODE and ERROR_CNT are overwritten
                // per code, so each error row also carries the bean's STYPE, POST_ID, SERVER_ID
                // and counts.
                prop.clear();
                prop.setProperty("STYPE", stype);
                set(prop, "POST_ID", bean.postId);
                set(prop, "SERVER_ID", bean.serverId);
                prop.setProperty("PUSH_CNT", String.valueOf(bean.pushCnt));
                prop.setProperty("FAIL_CNT", String.valueOf(bean.failCnt));
                // The counts are differences to add from ScheduleTblBean and may be negative.
                updateSchedule.executeUpdate(prop);
                for (Enumeration codes = bean.errorCnt.keys(); codes.hasMoreElements();) {
                    String code = (String) codes.nextElement();
                    prop.setProperty("ERROR_CODE", code);
                    prop.setProperty("ERROR_CNT", bean.errorCnt.get(code).toString());
                    // Update first and insert only when no row matched, so a code seen for the
                    // first time gets a new row and later ones add to it.
                    if (updateError.executeUpdate(prop) == 0)
                        insertError.executeUpdate(prop);
                }
            }
            for (Enumeration e = domains.elements(); e.hasMoreElements();) {
                DomainUpdateBean bean = (DomainUpdateBean) e.nextElement();
                for (Enumeration types = bean.COUNT.keys(); types.hasMoreElements();) {
                    String type = (String) types.nextElement();
                    Hashtable codes = (Hashtable) bean.COUNT.get(type);
                    for (Enumeration c = codes.keys(); c.hasMoreElements();) {
                        String code = (String) c.nextElement();
                        long[] cnt = (long[]) codes.get(code);
                        prop.clear();
                        // The domain row's STYPE is the bean's own type key, not the stype
                        // argument, so one bean may write rows for several send types.
                        prop.setProperty("STYPE", type);
                        set(prop, "DOMAIN", bean.DOMAIN);
                        set(prop, "YYYYMMDD", bean.YYYYMMDD);
                        set(prop, "SERVER_ID", bean.SERVER_ID);
                        prop.setProperty("T_CODE", code);
                        // cnt[0] is the record count and cnt[1] the summed DELAY, as
                        // DomainUpdateBean fills them.
                        prop.setProperty("SEND_CNT", String.valueOf(cnt[0]));
                        prop.setProperty("DELAY_SUM", String.valueOf(cnt[1]));
                        if (updateDomain.executeUpdate(prop) == 0)
                            insertDomain.executeUpdate(prop);
                    }
                }
            }
        } finally {
            updateSchedule.close();
            updateError.close();
            insertError.close();
            updateDomain.close();
            insertDomain.close();
        }
    }

    /**
     * A null value is left out, so its parameter is bound as NULL.
     */
    protected static void set(Properties prop, String key, String value) {
        if (value != null)
            prop.setProperty(key, value);
    }

    public void execute_initiateError(Throwable thw) {
        log.error(getName(), thw);
    }

    /**
     * Returns the connection to the pool and drops the reference, so a later execute_initiate
     * starts with a new one.
     */
    public void release_Resource() {
        if (EMS_CONNECTION != null)
            EMS_CONNECTION.recycle();
        EMS_CONNECTION = null;
    }
}
