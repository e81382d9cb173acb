/*
 * Scheduled tasks built on this class load content and spool definitions, then feed each recipient
 * spool line into agent pools for sending. execute runs the steps Startup, ContentLoad, ListMake,
 * ListLoad, ListSend and Finish in that order. Subclasses supply the abstract steps, the stop
 * check, pool lookup and handlers for syntax errors, rejected lines and unknown domains.
 * Class-wide switches are read once from eMsSystem in the static initialiser, while per-run
 * settings such as SPOOL_CONF and CONTENT_CONF come from TASK_PROPERTY. execute_ListSend extracts
 * each line's leading address field, optionally decrypts it, applies filters in turn, routes the
 * line to a per-domain or single "core.sender" pool, and finally flushes the pools.
 */
package jupiter.common.task;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.task.DenyFilterTask;
import pluto.common.task.HardBounceFilterTask;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.filter.RejectFilter;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

public abstract class AbstractMailSendTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(AbstractMailSendTask.class);
    
	/**
	 * This is how many spool lines pass between stop checks in the send loops, read from
	 * "stop.check.cycle".
	 */
	public static int STOP_CHECK_RECYCLE      = 1000;
	/**
	 * ERR_CHECK and DENY_CHECK turn on the hardbounce and deny filters in execute_ListSend when
	 * set to "Y"; both default to "N".
	 */
	public static String ERR_CHECK            = null;
	public static String DENY_CHECK           = null;
	
	public static String ENC_PA               = null;
	public static String ENC_YN               = null;
	
	public static String CORE_SENDER_MQ_USE_YN= null;
	
	/**
	 * Each task copies the static cycle at construction, so later changes to the static value do
	 * not affect existing tasks.
	 */
	protected int instance_STOP_CHECK_RECYCLE = STOP_CHECK_RECYCLE;
	
	
	protected String WORK_FILE_ID          = null;//작업파일ID
	protected String POST_ID               = null;
	protected String CHANNEL_TYPE          = null;
	
	/**
	 * This holds the lookup result for the line being processed and is overwritten on every line
	 * that reaches the domain check.
	 */
	protected Throwable DOMAIN_NOT_FOUND_EXCEPTION = null;
	
	protected SpoolInfo mailSpoolInfo              = null;
	protected ContentInfo SEND_CONTENT_INFO        = null;
    protected SpoolAnalyzer SPOOL_ANALYZER         = null;
    protected Popper SPOOL_POPPER                  = null;
    protected String SPOOL_DIRECTORY               = null;//스풀 저장소
    
    protected static final String REALTIME_SEARCH  = "05";
    protected static final String REALTIME_INPUT   = "06";
    
    /**
     * This template starts null; update_thread_status expands its ${...} placeholders from
     * TASK_PROPERTY and runs the result as an update.
     */
    protected static String QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = null;
    
    static{
    	// Any failure here, such as a non-numeric stop.check.cycle, is logged and then ends the
    	// whole JVM with exit status 1.
    	try{
    		STOP_CHECK_RECYCLE = Integer.parseInt(eMsSystem.getProperty("stop.check.cycle" , "1000"));

    		ERR_CHECK   = eMsSystem.getProperty("hardbounce.filter.check", "N");
    		DENY_CHECK  = eMsSystem.getProperty("deny.filter.check", "N");
    		ENC_PA      = eMsSystem.getProperty("member.info.encrypt.key","ENCRYPT_KEY_PLACEHOLDER");
    		ENC_YN      = eMsSystem.getProperty("member.info.encrypt.yn", "N");
    		
    		//core sender mq 사용 여부
    		//N 일때는 도메인별 pool 사용
    		//Y 일때는 core.sender pool 사용
    		CORE_SENDER_MQ_USE_YN = eMsSystem.getProperty("core.sender.mq.use.yn", "N");
        }catch(Exception ex){
        	log.error(ex.getMessage());
        	System.exit(1);
        }
    }
    
	public AbstractMailSendTask() throws Exception {
        // The no-argument form uses task type 1 and interval 60000.
        this((short) 1, 60000);
    }
    protected AbstractMailSendTask(short type) throws Exception {
        this(type , 60000);
    }
    protected AbstractMailSendTask(short type, long interval) throws Exception {
        super(type, interval);
        instance_STOP_CHECK_RECYCLE = STOP_CHECK_RECYCLE;
        SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
        SPOOL_DIRECTORY = eMsSystem.getProperty("spool.temp.save.dir");
    }
    
    /**
     * This hook lets a subclass skip a run; the base version always allows it.
     */
    protected boolean isPossibleProcessing(){
    	return true;
    }
    
    /**
	 * 작업을 수행한다.
	 * @throws Exception
	 */
    public void execute() throws Exception{
    	// The order of steps matters: execute_ListSend reads mailSpoolInfo, which execute_ListLoad
    	// sets. Only SendStopException is caught here; any other exception from a step propagates
    	// to the caller and skips the remaining steps.
    	try {
    		if(!isPossibleProcessing()){
    			return;
    		}
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_Startup Method...");
			}
   			execute_Startup();
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_Startup Method...[OK]");
			}
   			
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ContentLoad Method...");
			}
   			execute_ContentLoad();
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ContentLoad Method...[OK]");
			}
   			
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ListMake Method...");
			}
   			execute_ListMake();
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ListMake Method...[OK]");
			}
   			
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ListLoad Method...");
			}
   			execute_ListLoad();
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ListLoad Method...[OK]");
			}
   			
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ListSend Method...");
			}
   			execute_ListSend();
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_ListSend Method...[OK]");
			}
   			
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_Finish Method...");
			}
   			execute_Finish();
   			if(log.isDebugEnabled()){
   				log.debug(" is execute execute_Finish Method...[OK]");
			}
   			
   		} catch (SendStopException e) {
   			// A stop is recorded as thread status "32". If that update itself fails, its exception
   			// propagates out of execute.
   			update_thread_status("32");
   			log.error(this.getName(), e);
   			
   		}
   }

    
    /**
	 * 스레드 상태를 변경한다.
	 * @param thread_code
	 * @throws Exception
	 */
	protected void update_thread_status(String thread_code) throws Exception {
    	
    	// THREAD_STATUS is stored in TASK_PROPERTY before the query is built so the template can
    	// reference ${THREAD_STATUS}. The property keeps the new value even if the update fails.
    	TASK_PROPERTY.setProperty("THREAD_STATUS", thread_code);
    	
    	eMsConnection conn = null;
        eMsStatement  stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.createStatement();
            StringBuffer buffer = new StringBuffer();
            StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO, TASK_PROPERTY, "${", "}", true, false);
            stmt.executeUpdate(buffer.toString());
        }catch(Exception e) {
            log.error(this.getName(), e);
            throw e;
        }finally{
            // The statement and connection go back to the pool on both success and failure; the
            // exception is rethrown after logging.
            if(conn != null){
                conn.recycleStatement(stmt);
                conn.recycle();
            }
        }
    }
	
	/**
	 * 스풀을 수행한다.여기서 map. 등록
	 * @throws Exception
	 */
	protected synchronized void execute_ListSend() throws Exception{

		if (log.isDebugEnabled()){
            log.debug("EXEC execute_ListSend");
        }
		
		// A null mailSpoolInfo, meaning execute_ListLoad did not set one, makes the whole step a
		// logged no-op.
		if(this.mailSpoolInfo != null){
			SPOOL_POPPER =Popper.getInstance();
			
			// With no spool files the method returns before the popper is initialised, so
			// BufferedAgentPool.flushAll is not called either.
			if(mailSpoolInfo.getSpoolFilesInfo().isEmpty()){
				log.debug("No Real Data.... So Skip");
				return;
			}
			
			try{
				// The popper receives the task properties before init. An init failure is rethrown
				// and ends execute with that exception.
				SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
				SPOOL_POPPER.init(SPOOL_DIRECTORY,mailSpoolInfo.getSpoolFilesInfo()); 
				
			}catch(Exception ex){
				log.error("spool popper error",ex);
				throw ex;
			}
			
			if(this.SPOOL_POPPER == null){
				log.error(this.getName(),"No Real Data.... So Skip");
                return;	
			}
			
			// A stop signal is checked once before the first line is read.
			if(execute_StopCheck()){
				throw new SendStopException(this.getName() + " receive stop signal");
			}
			
			// If no reject filter is returned, the reject-filter step below is skipped for every
			// line.
			RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);
			String   nextSpool                = null;
			String   domain                   = null;
			int spoolPatchCount               = 0;
			BufferedAgentPool pool            = null;
			
			String email_str = null;
			String email_en = null;
			String ori_Spool = null;
			// One buffer is reused for all lines and cleared with setLength(0) before each
			// rebuild.
			StringBuffer strBuffer = new StringBuffer(1024);
			int email_en_len = 0;
			
			while((nextSpool = (String)this.SPOOL_POPPER.next()) != null){
				// Empty lines are skipped before the counter increments, so they do not count
				// toward the stop-check cycle.
				if(nextSpool == null || nextSpool.length() < 1)continue;
				
			    // The counter is compared before incrementing, so with a cycle of 1000 the stop
			    // check runs on the 1st, 1001st, 2001st line and so on. A SendStopException thrown
			    // here is outside the per-line try, so it leaves the loop and
			    // BufferedAgentPool.flushAll is not reached.
			    if((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0){
			    	if(execute_StopCheck()){
                        throw new SendStopException(this.getName() + " receive stop signal");
                    }
			    }
			    
                try{
                	// The unmodified line is kept so the out-of-memory path re-spools the original
                	// rather than the rewritten text.
                	ori_Spool = nextSpool;
                	
                    // In encrypted mode a line "E|R", where E decrypts to D, becomes
                    // "E<TMS_DECRYPT>D|R". A line without "|" gives a null email_en, so these
                    // steps throw and the Throwable branch logs the line to the error spool.
                    if("Y".equals(ENC_YN)){
                    	email_en   = getSecureEmail(nextSpool);
                    	email_str  = getDecryptEmail(email_en);
                    	domain     = StringUtil.getDomain(email_str);
                    	
                    	// 암호화된 email 뒤에 <TMS_DECRYPT> 와 복호화된 email을 붙여 스풀을 다시 구성한다.
                    	email_en_len = email_en.length();
                    	strBuffer.setLength(0);
                    	strBuffer.append(email_en).append("<TMS_DECRYPT>").append(email_str).append(nextSpool.substring(email_en_len));
                    	nextSpool = strBuffer.toString();
                    	
                     }else{
	                     // In plain mode the leading field is used as the address unchanged, and
	                     // the line itself is not rewritten.
	                     email_str = getSecureEmail(nextSpool);
	                     domain   = StringUtil.getDomain(email_str);
                     }
                    
                     //spool syntex error
                     if (domain == null){
                    	 // A line whose address yields no domain is handed to the subclass as a
                    	 // syntax error.
                    	 processSyntaxErrorSpool(nextSpool);
                    	 continue;
                     }
                     
                     //domain filter
					if(MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)){
   					 	 passRejectDomain(nextSpool);
   					 	 continue;
   				    }
                     //hardbounce filter
                     if(ERR_CHECK.equals("Y") && !email_str.equals("")){
                       	if(HardBounceFilterTask.checkErrEmail(email_str)){
                       		passRejectDomain(nextSpool);
                       		continue;
                       	}
                     }
                    	
                     //deny filter
                     if(DENY_CHECK.equals("Y") && !email_str.equals("")){
                       	if(DenyFilterTask.checkDenyEmail(email_str)){
                       		passRejectDomain(nextSpool);
                        	continue;
                        }
                     }
                    
                     //reject filter
                     if(instanceRejectFilter != null){
                        SPOOL_ANALYZER.parse(nextSpool);
                        if(instanceRejectFilter.isFiltered(SPOOL_ANALYZER)){
                            continue;
                        }
                        nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
                     }
                    
                     // A value of "N" routes lines to pools by domain, and "Y" routes every line
                     // to the "core.sender" pool. Any other value routes the line nowhere, and
                     // nothing is logged.
                     if("N".equals(CORE_SENDER_MQ_USE_YN)) { //도메인별 pool 사용

                    	 //domain check
                         DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
                         // Only a NameNotKnownException counts as an unknown domain; any other
                         // lookup error still lets the line go to its domain pool.
                         if((DOMAIN_NOT_FOUND_EXCEPTION != null)&&(DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException)){
                            passDomainNotFound(nextSpool,DOMAIN_NOT_FOUND_EXCEPTION);
                            continue;
                         }
                         
                         pool =  getBufferedObjectPool(domain);
                         pool.registSpool(domain,nextSpool);
                     
                     }else if("Y".equals(CORE_SENDER_MQ_USE_YN)){ //core.sender pool 사용
                    	 
                    	 pool =  getBufferedObjectPool("core.sender");
                         pool.registSpool("core.sender",nextSpool);
                     }
                     
                }catch(OutOfMemoryError outError){
                	log.error("OOM error",outError);
                	System.gc();
                    try{
                    	this.wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
                    }catch(Exception ex){
                    }
                    
                    try{
                    	SpoolingManager.registSpool(ori_Spool);
                    }catch(Exception ex){
                    }
                }catch(Throwable err){
                	log.error("error",err);
                    ErrorSpoolLogger.put(nextSpool + " => send : " + err.toString());
                }
           }

			//큐잉된 거 마지막으로 쏴주고...
			if(log.isDebugEnabled()){
	            log.debug("EXEC BufferedAgentPool.flushAll()");
	        }
			BufferedAgentPool.flushAll(); 
			
			if (log.isDebugEnabled()){
                log.debug("EXEC execute_ListSend [OK]");
            }
		 }else{
			 log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		 }
	}
	
	
	
	/**
	 * The result is the text before the first "|", e.g. "A|B|C" gives "A". A null spool or one
	 * without "|" gives null, and a leading "|" gives an empty string.
	 */
	public String getSecureEmail(String spool)
	{
		if(spool == null) return null;
		int idx1 = spool.indexOf("|");  // 보안메일 위치
		if(idx1 < 0) return null;
	    return spool.substring(0, idx1);
	}
	
	/**
	 * The field is extracted exactly as in getSecureEmail.
	 */
	public String getSecureSms(String spool)
	{
		if(spool == null) return null;
		int idx1 = spool.indexOf("|");  // 보안메일 위치
		if(idx1 < 0) return null;
	    return spool.substring(0, idx1);
	}
	
	public String getDecryptEmail(String en_email) throws Exception
	{
		//'@'가 있으면 평문 email로 보고, 없으면 복호화한다.
		String email = "";
		try {
			// The text is treated as plain only when "@" appears after its first character, so a
			// value starting with "@" still goes to decryption.
			if(en_email.indexOf("@") > 0){
				email = en_email;
			}else{
				email = CryptoUtil.deEmailAddr(en_email);
			}
		} catch (Exception e) {
			log.error("Exception", e);
			// When decryption throws, the input is returned unchanged, and with a null input the
			// NullPointerException caught here makes the result null. An error-marked result gives
			// null, and anything else is returned trimmed.
			return en_email;
		}
		if (StringUtil.isError(email)) 
			return null;
		
		return email.trim();
	}
	
	public String getDecryptSms(String en_sms) throws Exception
	{
		String sms = "";
		try {
			// Values shorter than 15 characters are taken as plain text, and longer ones are
			// decrypted. Any failure, including a null input, returns the input unchanged.
			if(en_sms.length() < 15){
				sms  = en_sms;
			}else{
				sms = CryptoUtil.deEmailAddr(en_sms);
			}
			return sms.trim();
		} catch (Exception e) {
			log.error("Exception", e);
			return en_sms;
		}
	}
	/**
	 * 스풀을 수행한다.여기서 map. 등록
	 * @throws Exception
	 */
	protected synchronized void execute_MassResend_ListSend() throws Exception{

		if (log.isDebugEnabled()){
            log.debug("EXEC execute_ListSend");
        }
		
		if(this.mailSpoolInfo != null){
			SPOOL_POPPER =Popper.getInstance();
			
			if(mailSpoolInfo.getSpoolFilesInfo().isEmpty()){
				log.debug("No Real Data.... So Skip");
				return;
			}
			try{
				SPOOL_POPPER.init(null,mailSpoolInfo.getSpoolFilesInfo()); 
			}catch(Exception ex){
				log.error("Exception", ex);
				throw ex;
			}
			
			if(this.SPOOL_POPPER == null){
				log.error("No Real Data.... So Skip");
                return;	
			}
			
			if(execute_StopCheck()){
				throw new SendStopException(this.getName() + " receive stop signal");
			}
			
			RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);
			String   nextSpool                = null;
			String   domain                   = null;
			int spoolPatchCount               = 0;
			BufferedAgentPool pool            = null;
			
			String email_str = null;
			String email_en = null;
			String ori_Spool = null;
			StringBuffer strBuffer = new StringBuffer(1024);
			int email_en_len = 0;
			
			while((nextSpool = (String)this.SPOOL_POPPER.next()) != null){
				if(nextSpool == null || nextSpool.length() < 1)continue;
				
			    if((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0){
			    	if(execute_StopCheck()){
                        throw new SendStopException(this.getName() + " receive stop signal");
                    }
			    }
			    
                try{
                    ori_Spool  = nextSpool;
                    email_en   = getSecureEmail(nextSpool);
                    email_str  = getDecryptEmail(email_en);
                    domain     = StringUtil.getDomain(email_str);
                    	
                    email_en_len = email_en.length();
                    strBuffer.setLength(0);
                    strBuffer.append(email_en).append("<TMS_DECRYPT>").append(email_str).append(nextSpool.substring(email_en_len));
                    nextSpool = strBuffer.toString();
                    	                     //spool syntex error
                     if (domain == null){
                    	 processSyntaxErrorSpool(nextSpool);
                    	 continue;
                     }
                     
                     //domain filter
					if(MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)){
   					 	 passRejectDomain(nextSpool);
   					 	 continue;
   				    }
                    	
                     //reject filter
                     if(instanceRejectFilter != null){
                        SPOOL_ANALYZER.parse(nextSpool);
                        if(instanceRejectFilter.isFiltered(SPOOL_ANALYZER)){
                            continue;
                        }
                        nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
                     }
                    
                     //domain check
                     DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
                     if((DOMAIN_NOT_FOUND_EXCEPTION != null)&&(DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException)){
                        passDomainNotFound(nextSpool,DOMAIN_NOT_FOUND_EXCEPTION);
                        continue;
                     }
                         
                     pool =  getBufferedObjectPool(domain);
                     pool.registSpool(domain,nextSpool);
                     
                }catch(OutOfMemoryError outError){
                	log.error("OOM error",outError);
                	System.gc();
                    try{
                    	this.wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
                    }catch(Exception ex){
                    }
                    
                    try{
                    	SpoolingManager.registSpool(ori_Spool);
                    }catch(Exception ex){
                    }
                }catch(Throwable err){
                	log.error("error",err);
                    ErrorSpoolLogger.put(nextSpool + " => send : " + err.toString());
                }
           }

			//큐잉된 거 마지막으로 쏴주고...
			if(log.isDebugEnabled()){
	            log.debug("EXEC BufferedAgentPool.flushAll()");
	        }
			BufferedAgentPool.flushAll(); 
			
			if (log.isDebugEnabled()){
                log.debug("EXEC execute_ListSend [OK]");
            }
		 }else{
			 log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		 }
	}
	
	
	protected abstract void execute_ListMake() throws Exception;
	
	/**
	 * 스풀 정보를 로딩한다.
	 * @throws Exception
	 */
	protected void execute_ListLoad() throws Exception{
		String spoolInfoConfig = TASK_PROPERTY.getProperty("SPOOL_CONF");
		// The SPOOL_CONF XML from the task properties becomes mailSpoolInfo, which the send step
		// reads, and is registered with SpoolInfoManager.
		this.mailSpoolInfo=SpoolInfo.XmlToSpoolInfo(spoolInfoConfig);
		SpoolInfoManager.putSpoolInfo(this.mailSpoolInfo, false);
	}
	
	/**
	 * 컨텐츠 정보를 로딩한다.
	 * @throws Exception
	 */
	protected void execute_ContentLoad() throws Exception{
		String contentInfoConfig = TASK_PROPERTY.getProperty("CONTENT_CONF");
		// PUSH_MSG and PUSH_TITLE default to an empty string and are copied into the content's
		// schedule info only when StringUtil.isNull does not flag them.
		String push_msg = TASK_PROPERTY.getProperty("PUSH_MSG","");
		String push_title = TASK_PROPERTY.getProperty("PUSH_TITLE","");
		this.SEND_CONTENT_INFO=ContentInfo.XmlToContentInfo(contentInfoConfig);
		if(!StringUtil.isNull(push_msg)){
			this.SEND_CONTENT_INFO.getScheduleInfo().setProperty("PUSH_MSG", push_msg);
		}
		if(!StringUtil.isNull(push_title)){
			this.SEND_CONTENT_INFO.getScheduleInfo().setProperty("PUSH_TITLE", push_title);
		}
		ContentInfoManager.putContentInfo(SEND_CONTENT_INFO, false);
	}
	
	protected abstract void execute_Startup() throws Exception;
	protected abstract void execute_Finish() throws Exception;
	protected abstract boolean execute_StopCheck();
	
	/**
	 * Subclasses supply the pool for a domain key: the recipient's domain, or "core.sender" when
	 * CORE_SENDER_MQ_USE_YN is "Y".
	 */
	protected abstract BufferedAgentPool getBufferedObjectPool(String domain) throws Exception;
	/**
	 * These handlers receive the current line in whatever form it has reached at that point,
	 * including any decryption rewrite.
	 */
	protected abstract void passDomainNotFound(String spool,Throwable lookupError) throws Exception;
	protected abstract void passRejectDomain(String spool) throws Exception;
	protected abstract void processSyntaxErrorSpool(String spool) throws Exception;
	
}
