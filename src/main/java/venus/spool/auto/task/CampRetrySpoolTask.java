/*
 * Retry variant of CampBaseSpoolTask. It selects targets with QUERY_SELECT_RETRY_SEND_LIST and
 * otherwise mirrors the base configuration, including next-spool "Y" and step 0. It does not set
 * UPDATE_MKT_N_FILTER. addSpool and execute_Finish are inherited.
 */
package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class CampRetrySpoolTask extends CampBaseSpoolTask {
	
	private static final Logger log = LoggerFactory.getLogger(CampRetrySpoolTask.class);

	protected static String QUERY_SELECT_RETRY_SEND_LIST = null;
	
	static {
		// Besides its own retry query, this block rewrites static fields of CampBaseSpoolTask from
		// the same keys; a failed lookup is only logged.
		try {
			
			QUERY_SELECT_RETRY_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_RETRY_SEND_LIST");
			QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
			QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
			QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");
			QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");
				
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	public CampRetrySpoolTask() throws Exception {
	}
	
	@Override
	public void setTaskProperty(Properties prop) {

		if (TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}

		if (prop != null) {
			TASK_PROPERTY.putAll(prop);
		}

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");

		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// For POST_ID "P100" this gives "P100_real_retry_" followed by Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(
				Cal.getSerialDate());

		setTaskID(POST_ID);

		setName(POST_ID + "_CampRetrySendTask");

		// Targets come from the retry send list rather than the base send list.
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_RETRY_SEND_LIST;

		UPDATE_TARGET_LIST_QUERY = null;

		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		/* 피로도 관련 추가 */
		SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;
        
        UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
        
        UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
        
        INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;
        
		SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;

		APPEND_TOTAL_SPOOL = true;

		SPOOL_ANALYZER.setSendType("CAMP");

		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",
				Cal.getAddDayDate(1)));

		SPOOL_ANALYZER.setPostID(POST_ID);

		SPOOL_ANALYZER.setListTable(LIST_TABLE);

		// rowid is inherited and not assigned in this method, so its current value is passed on.
		SPOOL_ANALYZER.setRowid(rowid);

		SPOOL_ANALYZER.setStep(0);
	}
}
