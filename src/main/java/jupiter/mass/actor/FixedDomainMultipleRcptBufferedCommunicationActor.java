package jupiter.mass.actor;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.mail.SendState;

/**
 * For spools whose recipients share one domain, it sends one MAIL FROM, several RCPT TO and one
 * DATA, and reuses the connection with RSET between spools.
 */
public class FixedDomainMultipleRcptBufferedCommunicationActor
		extends AbstractMultipleRcptCommunicationActor
{
	private static final Logger log
			= LoggerFactory.getLogger(FixedDomainMultipleRcptBufferedCommunicationActor.class);
	
	public FixedDomainMultipleRcptBufferedCommunicationActor()
		throws Exception
	{
		super();
	}	
	
	
	@Override
	protected void work()
		throws Exception
	{
		CURR_STEP=-1;
		String __NOW_DOMAIN;
		boolean __RSET_SUCCESS_FLAG__=true;
		boolean __RECONNECT_FLAG__=false;
		int __RSET_SUCCESS_COUNT__=0;
		
		while(true)
		{
			if (RCPT_TO==null) {RCPT_TO=INNER_BUFFERED_BIN.popupNoWait();}
			if (RCPT_TO==null) {break;}				
			// With a delay configured, an open connection is closed and the thread sleeps before
			// the next spool.
			if (connection_delay>0 && isConnect())
			{			
				if (log.isDebugEnabled()){log(" into connection delay sleep....");}
					super.closeConnection();
					try{Thread.currentThread().sleep(connection_delay);}
					catch(Exception e){}
					if (log.isDebugEnabled()){log(" out connection delay sleep....");}
			}
			sendState.reset();
			//DOMAIN 을 구해온다.
			__NOW_DOMAIN=super.splitRcptInfo();
			
			//현재 단계가 HELO 단계를 넘어서고 RSET 가 실패하지 않았을 경우...
			if (CURR_STEP> 3 && sendState.getLogLevel()!=SendState.LEVEL_RECONNECT && __RSET_SUCCESS_FLAG__)
			{
					//RSET 커멘드 수행시 에러가 떨어지면 CONNECTION 을 초기화 하도록 하고 따로 에러로그 처리 하지 않음...
					step((short)99,null,__NOW_DOMAIN,RCPT_ARRAY[9]);
					// After a failed RSET, the flag stays false for the rest of this work() call,
					// so every later spool reconnects.
					if (sendState.isError()){
						__RSET_SUCCESS_FLAG__=false;
					}else{
						__RSET_SUCCESS_FLAG__=true;
						__RECONNECT_FLAG__=false;
						__RSET_SUCCESS_COUNT__++;						
					}
			}
			else
			{
				__RECONNECT_FLAG__=true;
			}
			// The connection is reused only after a successful RSET. Otherwise it is closed and
			// reopened with a new HELO.
			if (!__RECONNECT_FLAG__ && __RSET_SUCCESS_FLAG__)
			{
				//HELO 를 날려야 하는 도메인인지 조회해서, 이에 해당하는 도메인이 있으면 HELO 커멘드 재전송 한다.
				if (eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(__NOW_DOMAIN)>0){
					super.resetConnectionTime();
					step((short)3,eMsLocale.SMTP_LOCAL_HOST[0],__NOW_DOMAIN,RCPT_ARRAY[9]);
					if (sendState.isError()){
						all_error_process();
						continue;
					}									
				}else{
					super.resetConnectionTime();
				}
			}
			else
			{
				__RSET_SUCCESS_COUNT__=0;
				if (super.isConnect()){
					super.closeConnection();
				}
				if (log.isDebugEnabled()){log("step connect DOMAIN:"+__NOW_DOMAIN);}
				connect(__NOW_DOMAIN,RCPT_ARRAY[9]);
				if (sendState.isError()){
					all_error_process();
					continue;
				}
				//step 3 처리 ( ehlo/helo  command)
				step((short)3,eMsLocale.SMTP_LOCAL_HOST[0],__NOW_DOMAIN,RCPT_ARRAY[9]);
				if (sendState.isError()){
					all_error_process();
					continue;
				}
			}
			//MGS 처리
			if(eMsLocale.MGS_FLAG) step((short)97,RCPT_ARRAY[6],RCPT_ARRAY[7],RCPT_ARRAY[9]);			
			// pass mail FROM INFO
			step((short)4,RCPT_ARRAY[6],__NOW_DOMAIN,RCPT_ARRAY[9]);
			if (sendState.isError()){
				all_error_process();
				continue;
			}
			// Rejected recipients are removed from PARSED_RCPT_INFO, so only accepted ones stay
			// for all_success_process.
			Iterator iter=PARSED_RCPT_INFO.iterator();
			//POP PUSH 의미가 없다. DOMAIN 이 같다는 전제가 이미 깔려 있기 때문에 오면서 빼면 된다.
			while(iter.hasNext())
			{
				Object __NEXT_SPOOL__=iter.next();
				if (!super.parseMemberInfoOnly(__NEXT_SPOOL__))
				{
					log("work.parseMemberInfoOnly fail spool:"+__NEXT_SPOOL__);
					iter.remove();
					continue;
				}
				step((short)5,RCPT_ARRAY[3],RCPT_ARRAY[7],RCPT_ARRAY[9]);
				if (log.isDebugEnabled()){
					log("step rcpt done:"+RCPT_ARRAY[3]);
				}
				//RCPT 결과에 따라 전체 에러 또는 해당 수신자만 에러 처리한다.
				switch(sendState.getLogLevel())
				{
					case SendState.LEVEL_RECONNECT:
					case SendState.LEVEL_ALL_FAILED: all_error_process(); break;
					case SendState.LEVEL_ACCEPTED: break;
					// 해당 메일에대해서만 에러 처리...(PARSED LIST 에서 임시 제거)
					default: error_process(RCPT_ARRAY);iter.remove(); continue;
				}
			}
			//처리할 수신자가 없는 경우...
			if (PARSED_RCPT_INFO.size()==0){continue;}
			step((short)6,null,RCPT_ARRAY[7],RCPT_ARRAY[9]);
			if (sendState.isError())
			{
				all_error_process();
				continue;
			}
			// The message body comes from slot 4 as left by the last parsed spool.
			step((short)7,RCPT_ARRAY[4],RCPT_ARRAY[7],RCPT_ARRAY[9]);
			if (sendState.isError())
			{
				all_error_process();
				continue;
			}
			all_success_process();
			if (log.isDebugEnabled()){
				log("step success done:"+__NOW_DOMAIN);
			}
		}
	}

	
}
