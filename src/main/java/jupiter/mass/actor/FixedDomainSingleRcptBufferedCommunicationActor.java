/*
 * Sends mail one recipient at a time over SMTP: each popped bundle is split, and every recipient
 * goes through a connect, HELO, an optional MGS step, and steps 4 to 7, with its result recorded
 * separately. When connection_delay is set, any open session is closed and the thread pauses
 * before each recipient. Failures at connect, HELO or step 4 go to _error_process, and later ones
 * go to error_process for that recipient alone. all_error_process is overridden so that a failure
 * caught by run() records the current recipient and every one still waiting.
 */
package jupiter.mass.actor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class FixedDomainSingleRcptBufferedCommunicationActor
		extends AbstractSingleRcptCommunicationActor
{
	private final static Logger log
			= LoggerFactory.getLogger(FixedDomainSingleRcptBufferedCommunicationActor.class);
	
	public FixedDomainSingleRcptBufferedCommunicationActor()
		throws Exception
	{
		super();
	}
	
	
	@Override
	protected void work()
		throws Exception
	{
		// Reset at the start of each pass, before any SMTP step has run.
		CURR_STEP=-1;
		boolean __RSET_SUCCESS_FLAG__=true;
		boolean __RECONNECT_FLAG__=false;
		
		while(true)
		{
			if (RCPT_TO==null) {RCPT_TO=INNER_BUFFERED_BIN.popupNoWait();}
			if (RCPT_TO==null) {break;}
			if (log.isDebugEnabled()){log("pop up:"+RCPT_TO.toString());}				
			//수신자를 분리한다.
			if (super.splitRcptInfo()==null)
			{
				if (log.isDebugEnabled()){log("split fail continue");}
				continue;
			}
			// rcptCount is used only in the debug log below.
			int rcptCount = PARSED_RCPT_INFO.size();		

			// Recipients are removed as they are taken, so a recipient that fails is never
			// revisited.
			while (PARSED_RCPT_INFO.size()>0)
			{
				//분리된 스풀하나를 꺼낸다.
				Object NEXT_SPOOL=PARSED_RCPT_INFO.removeFirst();
				if (!parseRcptInfo(NEXT_SPOOL))
				{
					if (log.isDebugEnabled()){log("parseRcptInfo fail continue");}
					continue;
				}		
				if (log.isDebugEnabled()){
					log.debug("reset size Fixed Domain :"+RCPT_ARRAY[7]+" resetsize cnt ["+rcptCount+"]");
				}				
				
				// For example, a delay of 500 closes the open session and leaves a half-second gap
				// before the next connect.
				if (connection_delay>0 && isConnect())
				{			
					if (log.isDebugEnabled()){
						log.debug("connection close and into sleep....");
					}
					closeConnection();
					try{Thread.currentThread().sleep(connection_delay);}
					catch(Exception e){}
					if (log.isDebugEnabled()){
						log.debug("wake up....");
					}					
				}
				super.resetConnectionTime();
				// The start record is written before any SMTP step, so a recipient has one even if
				// the connect fails.
				start_process(RCPT_ARRAY);
				__RECONNECT_FLAG__=true;
				__RSET_SUCCESS_FLAG__=true;
				if (!__RECONNECT_FLAG__ && __RSET_SUCCESS_FLAG__)
				{
					//HELO 를 날려야 하는 도메인인지 조회해서, 이에 해당하는 도메인이 있으면 HELO 커멘드 재전송 한다.
					if (eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(RCPT_ARRAY[7])>0){
						step((short)3,eMsLocale.SMTP_LOCAL_HOST[0],RCPT_ARRAY[7],RCPT_ARRAY[9]);
						if (sendState.isError()){error_process(RCPT_ARRAY);continue;}
					}
				}
				else
				{
					if (isConnect()){
						closeConnection();
					}	
					//접속 후 step 3 처리 ( ehlo/helo  command)
					connect(RCPT_ARRAY[7],RCPT_ARRAY[9]);
					if (sendState.isError()){_error_process();continue;}
					step((short)3,eMsLocale.SMTP_LOCAL_HOST[0],RCPT_ARRAY[7],RCPT_ARRAY[9]);
					if (sendState.isError()){_error_process();continue;}
				}
				//MGS 처리
				if(eMsLocale.MGS_FLAG) step((short)97,RCPT_ARRAY[6],RCPT_ARRAY[7],RCPT_ARRAY[9]);
				// pass mail FROM INFO
				step((short)4,RCPT_ARRAY[6],RCPT_ARRAY[7],RCPT_ARRAY[9]);
				if (sendState.isError()){_error_process();continue;}
				step((short)5,RCPT_ARRAY[3],RCPT_ARRAY[7],RCPT_ARRAY[9]);
				// From the RCPT step onward, failures are recorded for this recipient only, and
				// the loop moves on to the next recipient.
				if (sendState.isError()){error_process(RCPT_ARRAY);continue;}
				step((short)6,null,RCPT_ARRAY[7],RCPT_ARRAY[9]);
				if (sendState.isError()){error_process(RCPT_ARRAY);continue;}
				step((short)7,RCPT_ARRAY[4],RCPT_ARRAY[7],RCPT_ARRAY[9]);
				if (sendState.isError()){error_process(RCPT_ARRAY);continue;}
				success_process(RCPT_ARRAY);
			}
		}
	}


	/**
	 * Records the current recipient first, then everything still left in PARSED_RCPT_INFO, so
	 * run()'s catch reports the rest of the bundle.
	 */
	@Override
	protected void all_error_process()
	{
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}

}
