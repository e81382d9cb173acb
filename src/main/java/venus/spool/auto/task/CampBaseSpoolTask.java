/*
 * Configures a campaign spooling task on top of AbstractDbSpoolTask. The static block loads SQL
 * text from the COMMON and FATIGUE groups of SqlManager once, when the class loads.
 * setTaskProperty copies those statics into the inherited instance query fields, derives the task
 * id, name and work file id from POST_ID, and primes the shared SPOOL_ANALYZER. addSpool then
 * fills that analyzer with one recipient row and appends the composed line. execute_Finish writes
 * the spool info path back to the database, so setTaskProperty has to run first to fill
 * TASK_PROPERTY and the analyzer.
 */
package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class CampBaseSpoolTask extends AbstractDbSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(CampBaseSpoolTask.class);

	/**
	 * 각 쿼리들은 클래스 로딩 시 SqlManager로 부터 전달받는다.
	 */
	protected static List QUERY_UPDATE_STATE_START = null;

	protected static List QUERY_UPDATE_STATE_END = null;

	protected static List QUERY_UPDATE_STATE_INFO = null;

	/**
	 * Per-instance copy of the stop-flag query, filled from the static QUERY_CHECK_STOP_FLAG in
	 * setTaskProperty.
	 */
	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;

	/**
	 * Per-instance handle on the state-info query list, pointed at the shared static list in
	 * setTaskProperty.
	 */
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;

	public static String QUERY_SELECT_BASE_SEND_LIST = null;

	public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST = null;

	public static String QUERY_UPDATE_MKT_N_FILTER = null;

	public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;

	public static String QUERY_CHECK_STOP_FLAG = null;
	
	public static String QUERY_UPDATE_FATIGUE_N_FILTER = null;
	
	public static String QUERY_SELECT_FATIGUE_LIST = null;
	
	public static String QUERY_INSERT_FATIGUE_RAW = null;

	protected static String QUERY_UPDATE_SPOOL_CONF = null;
	
	static {
		// If any lookup throws, the message is logged and the JVM exits with status 1, so the
		// class never finishes loading with a failed lookup.
		try {

			QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");

			QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");
			
			QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
			
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");

			QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");

			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON","QUERY_SELECT_BASE_DIVIDE_SEND_LIST");

			QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON", "QUERY_UPDATE_MKT_N_FILTER");
			
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON","QUERY_UPDATE_SPOOL_CONF");
			
			QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");

			// The field and the key have different names: QUERY_SELECT_FATIGUE_LIST is read from
			// key QUERY_SELECT_FILTER_USEYN.
			QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");

			QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");

			QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
			
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	public CampBaseSpoolTask() throws Exception {
	}

	@Override
	public void setTaskProperty(Properties prop) {

		// TASK_PROPERTY is created lazily, so repeated calls merge: keys in a later prop overwrite
		// earlier ones, and a null prop keeps what is already there.
		if (TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}

		if (prop != null) {
			TASK_PROPERTY.putAll(prop);
		}

		// POST_ID is required, because the work file id below calls concat on it, and a missing
		// key throws NullPointerException.
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");

		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// For POST_ID "P100" this gives "P100_real_one_" followed by the value of
		// Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);

		setName(POST_ID + "_CampBaseSpoolTask");

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;

		SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;

		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;

		UPDATE_TARGET_LIST_QUERY = null;

		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		/* 피로도 관련 추가 */
		SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;

		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
		
		UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;

		INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;

		APPEND_TOTAL_SPOOL = true;

		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;

		/**
		 * SPOOL_ANALYZER에 각각의 필드에 맞는 값들을 넣어준다.
		 * 
		 */
		SPOOL_ANALYZER.setSendType("CAMP");

		// "Y" here, as in CampRetrySpoolTask, while CampQueRetrySpoolTask sets "N".
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");

		// Falls back to Cal.getAddDayDate(1) when QUE_CLOSE_DATE is absent; Java evaluates that
		// default even when the key exists.
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));

		SPOOL_ANALYZER.setPostID(POST_ID);

		SPOOL_ANALYZER.setListTable(LIST_TABLE);

		// Step 0, matching CampRetrySpoolTask; CampQueRetrySpoolTask uses step 1.
		SPOOL_ANALYZER.setStep(0);

	}

	@Override
	protected void addSpool(Properties prop) throws Exception {

		// The same analyzer is reused for every row, and each setter is called even when the
		// column is missing and getProperty yields null.
		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));

		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));

		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));

		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));

		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));

		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));

		SPOOL_ANALYZER.setMapping(prop.getProperty("TOTAL_SPOOL_LINE"));

		// Composes a single-recipient line from the fields set above and hands it to the spooler.
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	/**
	 * 캠페인이 시작하면 SPOOL생성 전 수행하는 작업
	 */
	@Override
	protected void execute_Startup() throws Exception {
	}

	/**
	 * Finish시 캠페인의 스풀 설정 경로(SPOOL_CONF)를 갱신한다.
	 */
	@Override
	protected void execute_Finish(boolean success) throws Exception {

		eMsStatement stmt = null;

		try {

			stmt = EMS_CONNECTION.createStatement();

			Properties prop = new Properties();

			prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));

			prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));

			// Properties rejects null values, so a missing MSG_TYPE or spool path throws here, and
			// the catch below only logs it.
			prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID"))
					.getSpoolInfoPath());

			// The inherited buffer is reused across calls, so it is cleared first to keep earlier
			// text out of the SQL.
			TMP_STRING_BUFFER.setLength(0);

			// Replaces ${...} placeholders in the update query with POST_ID, MSG_TYPE and
			// SPOOL_CONF from prop.
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);

			stmt.executeUpdate(TMP_STRING_BUFFER.toString());

		} catch (Exception e) {

			// Failures are logged under the task name and not rethrown; the update runs whether
			// success is true or false.
			log.error(this.getName(), e);

		} finally {

			// Runs on both paths, so the statement goes back to the connection even after an
			// error.
			EMS_CONNECTION.recycleStatement(stmt);

		}

	}
}
