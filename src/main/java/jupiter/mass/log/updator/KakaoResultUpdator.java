/*
 * Writes Kakao message results back to the sending system's list tables, a separate Kakao module
 * database and integration tables, batching the writes and committing every `commit` rows. A
 * caller runs init to borrow the pooled connections and set the interval, then calls update for
 * send-list results or moduleUpdate for module log rows, and finally release. The update method
 * first looks up integration data for each POST_ID, then batches the list update together with the
 * integration insert or update (plus a queue delete for AUTO). When a batch fails, update replays
 * every row through updateOne, one statement at a time.
 */
package jupiter.mass.log.updator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;

/**
 * Instances hold open connections and prepared statements in fields, so one instance serves one
 * caller at a time, from init through release.
 */
public class KakaoResultUpdator extends KakaoUpdator {

  private static final Logger log = LoggerFactory.getLogger( KakaoResultUpdator.class );
  
  protected static final String _MASS_ = "MASS";
  protected static final String _AUTO_ = "AUTO";

  /**
   * Property that updateOne and moduleUpdate write into each row, set to Y, S or F below, which
   * the module log query then stores.
   */
  private static final String CHECK_FLAG = "UPDATE_CHECK_FLAG";

  private static final String FAIL = "F";
  private static final String OK = "Y";
  private static final String ING_MSG = "S";

  /**
   * Static, so an init call on any instance changes the interval for all of them. The value must
   * be positive, since the modulo checks in update and moduleUpdate throw ArithmeticException on
   * zero.
   */
  private static int commit = 1000;

  private static String queryAutoUpdateSendList = null;
  private static String queryMassUpdateSendList = null;
  protected static String QUERY_SELECT_INTEGRATION_CAMPAIGN = null;
  protected static String QUERY_SELECT_INTEGRATION_AUTO = null;
  protected static String QUERY_UPDATE_INTEGRATION_LIST = null;
  protected static String QUERY_INSERT_INTEGRATION_QUE_LOG = null;
  protected static String QUERY_DELETE_INTEGRATION_QUE = null;
  
  /**
   * Reassigned by moduleUpdate on each call, while queryUpdateLogBasic keeps the unfilled text
   * that each call fills again.
   */
  private static String queryUpdateLog = null;
  private static String queryUpdateLogBasic = null;

  /**
   * The list-table batch runs here; the integration writes and the AUTO queue delete each use
   * their own connection, so each group commits separately.
   */
  private eMsConnection oriConnection = null;
  private eMsConnection moduleConnection = null;
  /**
   * Replaced by a freshly borrowed connection on every selectIntegrationData call and recycled
   * there before it returns.
   */
  private eMsConnection emscon = null;
  private eMsConnection integrationConnection = null;
  private eMsConnection integrationDelConnection = null;

  private eMsPreparedStatement oriPsSendList = null;
  private eMsPreparedStatement modulePsLog = null;
  private eMsPreparedStatement integrationSelectPstm = null;
  private eMsPreparedStatement integrationPsSendList = null;
  private eMsPreparedStatement integrationPsDeleteList = null;

  private eMsResultSet integrationRS = null;
  
  /**
   * Built once from the kakao.db.* system properties and used by init to reach the module database
   * instead of the default pool.
   */
  public static ConnectInfo moduleConnectionInformation = new ConnectInfo();

  static {
    queryAutoUpdateSendList = SqlManager.getQuery( "AUTO_UPDATE", "UPDATE_TMS_SEND_LIST_N" );
    queryMassUpdateSendList = SqlManager.getQuery( "MASS_UPDATE", "UPDATE_TMS_SEND_LIST_N" );
    queryUpdateLog = SqlManager.getQuery( "COMMON_UPDATE", "UPDATE_TMS_KAKAO_LOG" );
    queryUpdateLogBasic = SqlManager.getQuery( "COMMON_UPDATE", "UPDATE_TMS_KAKAO_LOG" );
    QUERY_SELECT_INTEGRATION_CAMPAIGN = SqlManager.getQuery( "COMMON_UPDATE", "QUERY_SELECT_INTEGRATION_CAMPAIGN" );
    QUERY_SELECT_INTEGRATION_AUTO = SqlManager.getQuery( "COMMON_UPDATE", "QUERY_SELECT_INTEGRATION_AUTO" );
    QUERY_UPDATE_INTEGRATION_LIST = SqlManager.getQuery( "MASS_UPDATE", "QUERY_UPDATE_INTEGRATION_LIST" );
    QUERY_INSERT_INTEGRATION_QUE_LOG = SqlManager.getQuery( "AUTO_UPDATE", "QUERY_INSERT_INTEGRATION_QUE_LOG" );
    QUERY_DELETE_INTEGRATION_QUE = SqlManager.getQuery( "AUTO_UPDATE", "QUERY_DELETE_INTEGRATION_QUE" );

    moduleConnectionInformation.setDRIVER( eMsSystem.getProperty( "kakao.db.driver" ) );
    moduleConnectionInformation.setDB_URL( eMsSystem.getProperty( "kakao.db.url" ) );
    moduleConnectionInformation.setDB_UID( eMsSystem.getProperty( "kakao.db.id" ) );
    moduleConnectionInformation.setDB_PASS( eMsSystem.getProperty( "kakao.db.pass" ) );
    moduleConnectionInformation.setDB_INIT_QUERY( eMsSystem.getProperty( "kakao.db.init" ) );
    moduleConnectionInformation.setDB_BASE_CHARSET( eMsSystem.getProperty( "kakao.db.base.charset" ) );
    moduleConnectionInformation.setDB_OUT_CHARSET( eMsSystem.getProperty( "kakao.db.out.charset" ) );
    moduleConnectionInformation.setDB_IN_CHARSET( eMsSystem.getProperty( "kakao.db.in.charset" ) );
  }

  public KakaoResultUpdator() {
  }
  
  /**
   * The three default-pool connections and the module connection are all borrowed before the
   * interval is parsed, so a non-numeric interval still leaves a usable instance.
   */
  public void init( String commitInterval ) throws Exception {
  
    try {
      oriConnection = ConnectionPool.getConnection();
      integrationConnection = ConnectionPool.getConnection();
      integrationDelConnection = ConnectionPool.getConnection();

      moduleConnection = ConnectionPool.getConnection( moduleConnectionInformation );
      // If the value is not numeric, the exception is logged and not rethrown, so the previous
      // interval stays in force. A connection that cannot be had is rethrown.
      commit = Integer.parseInt( commitInterval );
    }
    catch ( Exception e ) {
      log.error( "ERROR init()... {}", e );
      if ( !( e instanceof NumberFormatException ) ) throw e;
    }
  }

  /**
   * postIdKeyMap supplies only its keys here. Rows in resultPropList whose POST_ID has integration
   * data are also written to the integration tables.
   */
  public void update( List<Properties> resultPropList, String listTable, String sendType, Map<String,String> postIdKeyMap) throws Exception {

  	List<String>			integrationPostIDList 	= new ArrayList<String>();
  	Properties				integrationParam			  = new Properties();
  	Properties				__INTEGRATION_DATA__	= new Properties();
  	Map<String,Properties>	integrationDataMap		= new HashMap<String,Properties>();
  	boolean					inLookup				= false;
  	
    try {
      log.debug( "[{}] update kakao Msg : list_table : {}", sendType, listTable );

      String targetQuery;
      
      if (sendType.equals(_AUTO_)) {
      	targetQuery = queryAutoUpdateSendList;
      } else {
      	targetQuery = queryMassUpdateSendList;
      }      
      // TABLE NAME 동적 재 구성
      targetQuery = ppsParseSQL( targetQuery, "LIST_TABLE", listTable, "@{", "}" );
      // The PK_INDEX value comes from the table name, with every "TMS_" replaced by "PK_". For
      // example, "TMS_SEND_LIST_01" becomes "PK_SEND_LIST_01".
      targetQuery = ppsParseSQL( targetQuery, "PK_INDEX", listTable.replace( "TMS_", "PK_" ), "@{", "}" );

      log.debug( "Update Send List Query: {}", targetQuery );
      oriConnection.setAutoCommit( false );
      integrationConnection.setAutoCommit( false );
      integrationDelConnection.setAutoCommit( false );
      oriPsSendList = oriConnection.prepareStatement( targetQuery, "${", "}" );

      int commitCnt = 0;
      
      // The lookup runs once per distinct key rather than once per row, and its results are cached
      // in integrationDataMap for the loops below.
      Set<String> postIDKeySet = postIdKeyMap.keySet() ; 
        
			// 일괄(Mass) & 자동(Auto) 연동전 슬롯 설정
    	inLookup = true;
    	for( String postID : postIDKeySet ) {
    		
    		String integrationSelectQuery = null;
    		
    		if (sendType.equals(_AUTO_)) {
    			
    			integrationSelectQuery = QUERY_SELECT_INTEGRATION_AUTO;
    			// The key splits at fixed offsets. For "12345678_42", WORKDAY is "12345678" and
    			// SEQNO is "42". A key shorter than nine characters throws here while inLookup is
    			// true, so the whole call rethrows.
    			integrationParam.put("WORKDAY", postID.substring(0, 8));
    			integrationParam.put("SEQNO", postID.substring(9));
    			
    			__INTEGRATION_DATA__ = selectIntegrationData(integrationSelectQuery, integrationParam, sendType);
    			
    			// A non-empty MSG_CODE marks an AUTO post as integrated. For MASS posts, a
    			// non-empty IF_CAMP_KEY plays the same role.
    			if ( __INTEGRATION_DATA__.getProperty("MSG_CODE") != null && !"".equals(__INTEGRATION_DATA__.getProperty("MSG_CODE")) ) {
    				integrationPostIDList.add(postID);
    			}
    			
    		} else {
    			
        	integrationParam.put("POST_ID", postID);
        	integrationSelectQuery = QUERY_SELECT_INTEGRATION_CAMPAIGN;

        	__INTEGRATION_DATA__ = selectIntegrationData(integrationSelectQuery, integrationParam, sendType);

	    		if ( __INTEGRATION_DATA__.getProperty("IF_CAMP_KEY") != null && !"".equals(__INTEGRATION_DATA__.getProperty("IF_CAMP_KEY")) ) {
	    			integrationPostIDList.add(postID);
	
	    		}    				
  			}
    		// Each key is cached, even one without integration data; only keys added to
    		// integrationPostIDList are used later.
    		integrationDataMap.put(postID, __INTEGRATION_DATA__);
    	}
    	// Cleared only after every lookup succeeds. From here on, a failure leads to the per-row
    	// replay instead of a plain rethrow.
    	inLookup = false;

    	// 일괄(Mass) & 자동(Auto) 쿼리 구분
      if (sendType.equals(_AUTO_)) {
      	integrationPsSendList = integrationConnection.prepareStatement(QUERY_INSERT_INTEGRATION_QUE_LOG, "${", "}");
      	integrationPsDeleteList = integrationDelConnection.prepareStatement(QUERY_DELETE_INTEGRATION_QUE, "${", "}");
      } else {
      	integrationPsSendList = integrationConnection.prepareStatement(QUERY_UPDATE_INTEGRATION_LIST, "${", "}");
      }
      
      // 카카오 결과 연동
      for ( Properties resultProp : resultPropList ) {
        commitCnt++;
        oriPsSendList.addBatch( resultProp );
        
        // 카카오 결과 과거MMS 전송 연동 분리 
        if (integrationPostIDList.contains(resultProp.getProperty("POST_ID"))) {

        	if (sendType.equals(_AUTO_)) {

        		// Built from the row's fields, for example WORKDAY "W", SEQNO "5", MEMBER_ID "m"
        		// and MEMBER_ID_SEQ "1" give "AAW_5^m_1|" followed by LIST_TABLE from index 19 on.
        		// A LIST_TABLE shorter than 19 characters throws here.
        		String reqUid = "AA" +
		    			resultProp.getProperty("WORKDAY") + "_" + resultProp.getProperty("SEQNO") + "^" +
		    			resultProp.getProperty("MEMBER_ID") + "_" + resultProp.getProperty("MEMBER_ID_SEQ") + "|" + resultProp.getProperty("LIST_TABLE").substring(19);
				resultProp.setProperty("KA_REQ_UID", reqUid);
        		integrationPsSendList.addBatch(resultProp);
        		integrationPsDeleteList.addBatch(resultProp);
				} else {
					__INTEGRATION_DATA__ = integrationDataMap.get(resultProp.getProperty("POST_ID"));
					resultProp.setProperty("IF_CAMP_KEY", __INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"));
	        // An INTEGRATION_TYPE of FILE sets RES_TO_FILE to N; any other type, including a
	        // missing one, sets Y.
	        if ("FILE".equals(__INTEGRATION_DATA__.get("INTEGRATION_TYPE"))) {
	        	resultProp.setProperty("RES_TO_FILE", "N");
	        } else {
	        	resultProp.setProperty("RES_TO_FILE", "Y");
	        }
	    		integrationPsSendList.addBatch(resultProp);
				}
			}

        // Commit 수행 N건
        if ( commitCnt % commit == 0 ) {
          oriPsSendList.executeBatch();
          oriConnection.commit();

          integrationPsSendList.executeBatch();
          integrationConnection.commit();
          
          if (sendType.equals(_AUTO_)) {
          	integrationPsDeleteList.executeBatch();
          	integrationDelConnection.commit();

          }

          log.debug( "{} commited", targetQuery );
        }
      }

      // Flushes the remainder. This runs even when the list is empty.
      oriPsSendList.executeBatch();
      oriConnection.commit();

      integrationPsSendList.executeBatch();
      integrationConnection.commit();
      
      if (sendType.equals(_AUTO_)) {
      	integrationPsDeleteList.executeBatch();
      	integrationDelConnection.commit();
      }
    }
    catch ( Exception e ) {
      // Rollback reaches only the chunk not yet committed. Earlier chunks stay committed, and the
      // replay below writes those rows again.
      oriConnection.rollback();
      integrationConnection.rollback();
      
      if (sendType.equals(_AUTO_)) {
      	integrationDelConnection.rollback();
      }   
      
      // A failed integration lookup leaves the rows for the next run.
      if ( inLookup ) throw e;

      for ( Properties resultProp : resultPropList ) {
        
        // The same fields as the batch path are filled in before the replay. Rows without
        // integration data are also sent to updateOne, which runs the integration statements for
        // every row.
        if (sendType.equals(_AUTO_) && integrationPostIDList.contains(resultProp.getProperty("POST_ID"))) {
        	
        	
        	String reqUid = "AA" +
        			resultProp.getProperty("WORKDAY") + "_" + resultProp.getProperty("SEQNO") + "^" +
        			resultProp.getProperty("MEMBER_ID") + "_" + resultProp.getProperty("MEMBER_ID_SEQ") + "|" + resultProp.getProperty("LIST_TABLE").substring(19);
        	resultProp.setProperty("KA_REQ_UID", reqUid);
        	
        } else if (integrationPostIDList.contains(resultProp.getProperty("POST_ID"))) {
        	__INTEGRATION_DATA__ = integrationDataMap.get(resultProp.getProperty("POST_ID"));
        	resultProp.setProperty("IF_CAMP_KEY", __INTEGRATION_DATA__.getProperty("IF_CAMP_KEY"));
    	  	if ("FILE".equals(__INTEGRATION_DATA__.get("INTEGRATION_TYPE"))) {
    	  		resultProp.setProperty("RES_TO_FILE", "N");
    	  	} else {
    	  		resultProp.setProperty("RES_TO_FILE", "Y");
    	  	}
        }
      	// updateOne records F for a row it cannot write and rethrows only SQLException, so one SQL
      	// failure here stops the replay for the remaining rows.
      	updateOne( resultProp, sendType );
      }

      // A non-SQL failure is dropped once the replay has finished, and the call returns normally.
      if ( e instanceof SQLException ) throw e;
    }
  }

  /**
   * Every row is flagged Y, and the module log query is filled with the AGENT_TABLE of the first
   * row only. An empty list fails at get(0) with IndexOutOfBoundsException, which the catch rolls
   * back and rethrows.
   */
  public void moduleUpdate( List<Properties> resultPropList ) throws Exception {
  
    try {
      moduleConnection.setAutoCommit( false );

      // Logged before the reassignment below, so it shows the text built by the previous call, or
      // the unfilled query on the first call.
      log.debug( "queryUpdateLog: {}", queryUpdateLog );
      
      queryUpdateLog = ppsParseSQL( queryUpdateLogBasic, "AGENT_TABLE", resultPropList.get( 0 ).getProperty( "AGENT_TABLE" ), "@{", "}" );
      modulePsLog = moduleConnection.prepareStatement( queryUpdateLog, "${", "}" );

      log.debug( "Update module List Query: {}", queryUpdateLog );

      int commitCnt = 0;

      for ( Properties resultProp : resultPropList ) {
        commitCnt++;
        resultProp.setProperty( CHECK_FLAG, OK );
        log.debug( "get Id : {}", resultProp.getProperty( "ID" ) );
        modulePsLog.addBatch( resultProp );

        if ( commitCnt % commit == 0 ) {
          modulePsLog.executeBatch();
          moduleConnection.commit();

          log.debug( "{} 1000 commited", queryUpdateLog );
        }
      }

      modulePsLog.executeBatch();
      moduleConnection.commit();
    }
    catch ( Exception e ) {
    	
      // Only the uncommitted chunk is rolled back; the caller gets the exception.
      moduleConnection.rollback();
      throw e;
    }
  }

  /**
   * Single-row write with immediate execution, used to replay rows after a failed batch. The
   * module log query is filled with the row's AGENT_TABLE.
   */
  public void updateOne( Properties resultProp, String sendType ) throws Exception {
    try {
      // Prepared first, so that any later failure of this row can still record F.
      modulePsLog = moduleConnection.prepareStatement( ppsParseSQL( queryUpdateLogBasic, "AGENT_TABLE", resultProp.getProperty( "AGENT_TABLE" ), "@{", "}" ), "${", "}" );
      resultProp.setProperty( CHECK_FLAG, OK );

      // The flag becomes S only when ERROR_CODE is not "01" and SMS_TYPE is not "NO". For example,
      // ERROR_CODE "05" with no SMS_TYPE gives S, while ERROR_CODE "01" gives Y. A missing
      // ERROR_CODE throws NullPointerException, and the row is recorded as F.
      if ( !resultProp.getProperty( "ERROR_CODE" ).equals( "01" ) && !resultProp.getProperty( "SMS_TYPE", "" ).equals( "NO" ) ) {
        resultProp.setProperty( CHECK_FLAG, ING_MSG );
      }

      String listTableName = resultProp.getProperty( "LIST_TABLE", "" );

      // The row is skipped without writing the list table or the module log, and the finally block
      // still recycles the statement prepared above.
      if ( "".equals( listTableName ) ) {
        log.debug( "LIST_TABLE is null... update skip... {}", resultProp );
        return;
      }

      String targetQuery;
      
      if (sendType.equals(_AUTO_)) {
      	targetQuery = queryAutoUpdateSendList;
      } else {
      	targetQuery = queryMassUpdateSendList;
      }
      
      
      // TABLE NAME 동적 재 구성
      targetQuery = ppsParseSQL( targetQuery, "LIST_TABLE", listTableName, "@{", "}" );

      log.debug( "Update Send List Query: {}", targetQuery );

      oriPsSendList = oriConnection.prepareStatement( targetQuery, "${", "}" );

      oriPsSendList.executeUpdate( resultProp );
      // Runs only after the list update succeeds, so a failing list write leaves the module log to
      // the catch, which writes F.
      modulePsLog.executeUpdate( resultProp );
      
      if (sendType.equals(_AUTO_)) {
      	integrationPsSendList = integrationConnection.prepareStatement(QUERY_INSERT_INTEGRATION_QUE_LOG, "${", "}");
      	integrationPsDeleteList = integrationDelConnection.prepareStatement(QUERY_DELETE_INTEGRATION_QUE, "${", "}");
      } else {
      	integrationPsSendList = integrationConnection.prepareStatement(QUERY_UPDATE_INTEGRATION_LIST, "${", "}");
      }
      
      integrationPsSendList.executeUpdate( resultProp );
      
      if (sendType.equals(_AUTO_)) {
      	integrationPsDeleteList.executeUpdate( resultProp );
      }
    }
    catch ( Exception e ) {

      // If recording F also fails, both connections are rolled back and that second exception is
      // thrown in place of the first. Otherwise the first is logged, and only an SQLException is
      // rethrown.
      resultProp.setProperty( CHECK_FLAG, FAIL );
      try {
        modulePsLog.executeUpdate( resultProp );
      }
      catch ( Exception ee ) {

        try {
          oriConnection.rollback();
        }
        catch ( Exception ee1 ) {
        }

        if ( moduleConnection != null ) {
          try {
            moduleConnection.rollback();
          }
          catch ( Exception ee1 ) {
          }
        }

        throw ee;
      }
      log.error( "ERROR update...", e );
      if ( e instanceof SQLException ) throw e;
    } finally {

      // These fields are shared with update, so recycling here also returns the statements that
      // update prepared before its replay started.
      if ( oriPsSendList != null && oriConnection != null ) {
        oriConnection.recycleStatement( oriPsSendList );
      }

      if ( modulePsLog != null && moduleConnection != null ) {
        moduleConnection.recycleStatement( modulePsLog );
      }
      
      if (integrationPsSendList != null) {
      	integrationConnection.recycleStatement(integrationPsSendList);
      }
      
      if (integrationPsDeleteList != null) {
      	integrationDelConnection.recycleStatement(integrationPsDeleteList);
      }
    }
  }

  /**
   * Pending work on each connection is committed, not rolled back, and autocommit is restored
   * before the connection goes back to the pool. A failing commit is ignored so that recycle still
   * runs.
   */
  public void release() {
    if ( oriPsSendList != null ) oriConnection.recycleStatement( oriPsSendList );
    if ( modulePsLog != null ) moduleConnection.recycleStatement( modulePsLog );
    // emscon is normally already recycled by selectIntegrationData, so this only acts on state
    // left behind by an interrupted lookup.
    if ( integrationSelectPstm != null ) emscon.recycleStatement(integrationSelectPstm);
    if ( integrationPsSendList != null ) integrationConnection.recycleStatement( integrationPsSendList );
    if ( integrationPsDeleteList != null ) integrationDelConnection.recycleStatement( integrationPsDeleteList );
    if ( integrationRS != null ) integrationRS.close();

    if ( oriConnection != null ) {
      try {
        oriConnection.commit();
        oriConnection.setAutoCommit( true );
      }
      catch ( Exception e ) {
      }
      oriConnection.recycle();
    }
    
    if ( emscon != null ) {
      try {
        emscon.commit();
        emscon.setAutoCommit( true );
      }
      catch ( Exception e ) {
      }
      emscon.recycle();
    }
    
    if ( integrationConnection != null ) {
      try {
      	integrationConnection.commit();
      	integrationConnection.setAutoCommit( true );
      }
      catch ( Exception e ) {
      }
      integrationConnection.recycle();
    }

    if ( integrationDelConnection != null ) {
      try {
      	integrationDelConnection.commit();
      	integrationDelConnection.setAutoCommit( true );
      }
      catch ( Exception e ) {
      }
      integrationDelConnection.recycle();
    }

    if ( moduleConnection != null ) {
      try {
        moduleConnection.commit();
        moduleConnection.setAutoCommit( true );
      }
      catch ( Exception e ) {
      }
      moduleConnection.recycle();
    }
  }
  
  /**
   * Borrows a fresh pooled connection into emscon on every call and returns the columns of the
   * first row only. The result is empty when there is no row; a failed query is rethrown.
   */
  public Properties selectIntegrationData( String query, Properties resultProp, String sendType ) throws Exception {
  	
  	Properties __INTEGRATION_DATA__ = new Properties();
    try {
      emscon = ConnectionPool.getConnection();
      emscon.setAutoCommit( false );
      integrationSelectPstm = emscon.prepareStatement(query, "${", "}");
      integrationRS = integrationSelectPstm.executeQuery(resultProp);
      
      if (integrationRS.next()) {
      	integrationRS.putToMap( __INTEGRATION_DATA__, false);
      }
    }
    catch ( Exception e ) {
      log.error( "batchUpdate error : {}", e );
      emscon.rollback();
      throw e;
    } finally {
      if ( integrationRS != null ) integrationRS.close();
      if ( integrationSelectPstm != null ) emscon.recycleStatement( integrationSelectPstm );
      if ( emscon != null ) {
        // The finally block always commits, even after the rollback in the catch, and returns the
        // connection to the pool, so a later call borrows a new one.
        emscon.commit();
        emscon.setAutoCommit( true );
        emscon.recycle();
      }
    }

    return __INTEGRATION_DATA__;
  }
}
