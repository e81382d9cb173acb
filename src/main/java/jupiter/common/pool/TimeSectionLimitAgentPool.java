/*
 * Spools are passed on to the domain-buffered parent pool only while the current time, as an HHmm
 * number, is inside a configured window. inner_init reads the window bounds from the first
 * "time-limit" element of the pool's config node and obtains the spool analyzer. registSpool
 * checks the window on every call. Inside the window it forwards the spool to the parent. Outside
 * it, it parses the spool and writes two result records through the shared Composer under that
 * composer's lock, and the spool is not queued.
 */
package jupiter.common.pool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.log.Composer;
import pluto.log.ErrorSpoolLogger;
import pluto.log.SmtpLogger;
import pluto.util.Cal;

import venus.spool.common.parser.SpoolAnalyzer;

public class TimeSectionLimitAgentPool extends FixedDomainBufferedAgentPool
{
	private static final Logger log = LoggerFactory.getLogger(TimeSectionLimitAgentPool.class);

	/**
	 * These are HHmm-style integers and only act as defaults; inner_init overwrites both from
	 * configuration.
	 */
	public int TIMELIMIT_START =                  2400;
	public int TIMELIMIT_END   =                   448;
	
	public Composer composer;
	public SpoolAnalyzer SPOOL_ANALYZER = null;
	
	protected void inner_init(Element TargetNode, String name) throws Exception {
	    super.inner_init(TargetNode, name);
	    // The config must hold a time-limit element with numeric start and end attributes, or
	    // parseInt throws and inner_init fails.
	    Element subNode = (Element) (TargetNode.getElementsByTagName("time-limit")).item(0);
	    TIMELIMIT_START = Integer.parseInt(subNode.getAttribute("start"));
	    TIMELIMIT_END =Integer.parseInt(subNode.getAttribute("end"));
	    if (log.isDebugEnabled()){
	    	log.debug("start:{}",subNode.getAttribute("start"));
	    	log.debug("end:{}",subNode.getAttribute("end"));
        }
	    // A failure to obtain the analyzer is only logged, so initialisation still completes.
	    try {
			SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
		} catch (Exception e) {
			log.error("spool analyzer error",e);
		}
	}
	public void registSpool(String domain, String spool){
		// The window is evaluated per call, so the same pool can accept one spool and reject the
		// next as the clock crosses a bound.
		if(check_TimeLimit(TIMELIMIT_START, TIMELIMIT_END)){
			if (log.isDebugEnabled()){
	        	log.debug("ACCEPT");
	        }
			super.registSpool(domain, spool);
		}else{
			if (log.isDebugEnabled()){
	        	log.debug("REJECT");
	        }
			//logging
			composer = Composer.getComposerInstance();
			try {
				// If the spool cannot be parsed, it goes only to the error spool log and no result
				// record is written.
				SPOOL_ANALYZER.parse(spool);
			} catch (Exception e) {
				log.error("spool parse error",e);
				ErrorSpoolLogger.put(spool.concat(" =>").concat(e.toString()));
				return;
			}
			// The composer instance is shared, so its lock is held while both records are filled
			// and put, which keeps other threads from mixing properties into them.
			synchronized(composer.getLock()){
				composer.setProperty("STYPE"       , SPOOL_ANALYZER.getSendType());
				composer.setProperty("T_TYPE"      , "54");
				composer.setProperty("T_CODE"      , "00");
				composer.setProperty("POST_ID"     , SPOOL_ANALYZER.getPostID());
				composer.setProperty("M_ID"        , SPOOL_ANALYZER.getMemberID());
				composer.setProperty("STEP"        , SPOOL_ANALYZER.getStep());
				composer.setProperty("T_DATE"      , Cal.getDate());
				composer.setProperty("MX_RECORD"   , "NC");
				composer.setProperty("DELAY"       , "0");
				composer.setProperty("TOKEN_ID"    , SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));
				composer.setProperty("DOMAIN"      , SPOOL_ANALYZER.getDomain());
				composer.setProperty("WORKER"      , getName());
				composer.setProperty("ETC_LOG"     , "550 OUT OF TIME LIMIT");
				composer.setProperty("LIST_TABLE"  , SPOOL_ANALYZER.getListTable());
				SmtpLogger.put(composer);
				
				// This second record repeats the first one's fields but carries T_TYPE 55 and
				// T_CODE 30 instead of 54 and 00.
				composer.setProperty("STYPE"       , SPOOL_ANALYZER.getSendType());
				composer.setProperty("T_TYPE"      , "55");
				composer.setProperty("T_CODE"      , "30");
				composer.setProperty("POST_ID"     , SPOOL_ANALYZER.getPostID());
				composer.setProperty("M_ID"        , SPOOL_ANALYZER.getMemberID());
				composer.setProperty("STEP"        , SPOOL_ANALYZER.getStep());
				composer.setProperty("T_DATE"      , Cal.getDate());
				composer.setProperty("MX_RECORD"   , "NC");
				composer.setProperty("DELAY"       , "0");
				composer.setProperty("TOKEN_ID"    , SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));
				composer.setProperty("DOMAIN"      , SPOOL_ANALYZER.getDomain());
				composer.setProperty("WORKER"      , getName());
				composer.setProperty("ETC_LOG"     , "550 OUT OF TIME LIMIT");
				composer.setProperty("LIST_TABLE"  , SPOOL_ANALYZER.getListTable());
				SmtpLogger.put(composer);
			}
		}
	}
	/**
	* 현재 시간(HHmm)이 발송 제한 시간 구간 안에 있는지 검사한다.<br>
	* 현재시간이 구간에 포함된다면 true를 반환한다.<br>
	* 그렇치않다면 false를 반환한다.<br>
	* 시작과 끝이 같으면 항상 true를 반환한다.<br>
	* @return boolean
	*/
	public static boolean check_TimeLimit(int startTime,int endTime)
	{
		// The current time becomes an integer, e.g. 09:30 gives "0930", which parses to 930.
		int cur_Time         =  Integer.parseInt(Cal.getHHmm()); 
		int limit_StartTime  = startTime;
		int limit_EndTime    = endTime;
		
		if (log.isDebugEnabled()){
	    	log.debug("cur_Time:{}",cur_Time);
	    	log.debug("limit_StartTime:{}",limit_StartTime);
	    	log.debug("limit_EndTime:{}",limit_EndTime);
        }
		
		// When start is greater than end, the window wraps past midnight: with start 2200 and end
		// 600, 2330 and 300 are inside, while 1200 is outside. Both bounds are exclusive, so
		// exactly 2200 is outside.
		if(limit_StartTime > limit_EndTime){
			// 자정을 넘어가는 구간
			if(cur_Time > limit_StartTime || cur_Time < limit_EndTime){
				return true;
			}else{
				return false;
			}
		}else if(limit_StartTime < limit_EndTime){
			// With start 900 and end 1800, 1000 is inside, while 900 and 1800 are outside.
			if(cur_Time > limit_StartTime && cur_Time < limit_EndTime){
				return true;
			}else{
				return false;
			}
		}
		// Equal bounds mean there is no window to test, so every time is accepted.
		return true;		
	}
	
}
