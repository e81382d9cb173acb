/*
 * Forwards each recipient of a popped bundle to ActiveMQ as an email send request, without opening
 * an SMTP session. work() acts only when core.sender.mq.use.yn is Y: it opens a send connection,
 * drains the buffer without waiting, splits and parses each bundle, logs a start record and sends
 * one protobuf message per recipient built from RCPT_ARRAY. A failed send logs an error with code
 * 80 for that recipient, while a connection failure records errors for the rest of the parsed
 * list. The connection is closed when the pass ends.
 */
package jupiter.mass.actor;

import com.humuson.tms.common.util.DateConverter;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.sender.model.ReqSendMessage;
import pluto.util.ActiveMQUtil;

public class ActiveMQRcptBufferedCommunicationActor
extends AbstractSingleRcptCommunicationActor
{
	private static final Logger log = LoggerFactory.getLogger(ActiveMQRcptBufferedCommunicationActor.class);
	
	/**
	 * Both values are read once when the class loads and are shared by all instances, with 01 and
	 * N as the defaults.
	 */
	private static String SERVER_ID = null;
	private static String CORE_SENDER_MQ_USE_YN = null;
	
	static {
		if(SERVER_ID == null) {
			SERVER_ID = eMsSystem.getProperty("ems.server.id", "01");
		}
		
		CORE_SENDER_MQ_USE_YN = eMsSystem.getProperty("core.sender.mq.use.yn", "N");
	}

	/**
	 * Reused for every key; createMQModelKey resets its length first, so one instance must not
	 * build two keys at the same time.
	 */
	protected StringBuffer KEY_BUFFER = null;

	protected ActiveMQUtil mqUtil = null;
	
	public ActiveMQRcptBufferedCommunicationActor()
		throws Exception 
	{	
		super();
		KEY_BUFFER = new StringBuffer(256);
		mqUtil = new ActiveMQUtil();
	}
	
	@Override
	protected void work()
			throws Exception
	{
		if("Y".equals(CORE_SENDER_MQ_USE_YN)) {
			try {
				mqUtil.createActiveMQSendConnection();
				while (true) {
					// A null from popupNoWait ends the pass, and the finally block then closes the
					// connection.
					if (RCPT_TO==null) {RCPT_TO=INNER_BUFFERED_BIN.popupNoWait();}
					if (RCPT_TO==null) {break;}				

					if (log.isDebugEnabled()){log("pop up:"+RCPT_TO.toString());}				

					// splitRcptInfo has already cleared RCPT_TO, so continue moves straight on to
					// the next bundle.
					if (splitRcptInfo()==null){
						if (log.isDebugEnabled()){log("split fail continue");}
						continue;
					}
					if (PARSED_RCPT_INFO.size() > 0) {

						while (PARSED_RCPT_INFO.size()>0){
							//분리된 스풀하나를 꺼낸다.
							Object NEXT_SPOOL=PARSED_RCPT_INFO.removeFirst();
							// A recipient that fails to parse is skipped, and the loop goes on to
							// the next one in the bundle.
							if (!parseRcptInfo(NEXT_SPOOL)){
								if (log.isDebugEnabled()){log("parseRcptInfo fail continue");}
								continue;		
							}	
							
							RCPT_ARRAY[16] = SERVER_ID;
							
							start_process(RCPT_ARRAY);
							
							try {
								mqUtil.sendMessage(toMQModel("EM"));
							} catch(JMSException e){
								log.error("ActiveMQ send message error ::: {}", e.getMessage());
								sendState.set("ActiveMQ send message Error:" + e.toString(), "80");
								error_process(RCPT_ARRAY);
								mqUtil.closeActiveMQConnection();
								mqUtil.createActiveMQSendConnection();
							}catch (Exception e) {
								log.error("ActiveMQ send message error ::: {}", e.getMessage());
								sendState.set("ActiveMQ send message Error:" + e.toString(), "80");
								error_process(RCPT_ARRAY);
							}								
						}


					}
				}
			} catch(JMSException e){
				log.error("ActiveMQ Connection error ::: {}", e.getMessage());
				// Recipients of the bundle not yet sent get their error records too.
				sendState.set("ActiveMQ Connection Error:" + e.toString(), "80");
				parsedListAllErrorProcess();
			} finally {
				// The connection is closed at the end of each work() pass, after the buffer has been
				// drained.
				mqUtil.closeActiveMQConnection();
			}
		}
	}

	
	private Object toMQModel(String channelType) throws Exception {

		// Slot 12 enters the key only for CAMP sends.
		String postId = RCPT_ARRAY[1];
		String memberId = RCPT_ARRAY[2];
		String listTable = RCPT_ARRAY[10];
		String sendType = RCPT_ARRAY[0];
		String emailDomain = RCPT_ARRAY[7];
		String rowId = RCPT_ARRAY[12];
		
		// The key is built before CAMP is changed to MASS, so it keeps the original send type.
		String key = createMQModelKey(sendType, postId, memberId, listTable, emailDomain, rowId);
		log.info("ActiveMQ send key :: {}", key);

		if("EM".equals(channelType)) {

			if("CAMP".equals(sendType)) {
				sendType = "MASS";
			}

			ReqSendMessage.ReqEmMessage.Builder reqEmMessageBuilder = ReqSendMessage.ReqEmMessage.newBuilder();
			reqEmMessageBuilder.getReqMessageBuilder().setCustomCode("");
			reqEmMessageBuilder.getReqMessageBuilder().setChannel(ReqSendMessage.Channel.EM);
			reqEmMessageBuilder.getReqMessageBuilder().setKey(key);
			reqEmMessageBuilder.getReqMessageBuilder().setFrom(RCPT_ARRAY[6]);
			reqEmMessageBuilder.getReqMessageBuilder().setTo(RCPT_ARRAY[3]);
			reqEmMessageBuilder.getReqMessageBuilder().setReqTime(DateConverter.getCurrentDate("yyyyMMddHHmmss"));
			reqEmMessageBuilder.getReqMessageBuilder().setSendType(sendType);
			// Priority 0 and a retry count of 3 are fixed for every request, and the custom code
			// is always empty.
			reqEmMessageBuilder.getReqMessageBuilder().setPriority(0);
			reqEmMessageBuilder.getReqMessageBuilder().setRetried(3);

			ReqSendMessage.Content.Builder content = ReqSendMessage.Content.newBuilder();
			content.setKey(key);
			content.setContent(RCPT_ARRAY[4]);
			
			reqEmMessageBuilder.getReqMessageBuilder().setMsgContent(content);
			
			return reqEmMessageBuilder.build();

		}

		// Any channel other than EM yields null.
		return null;
	}

	private String createMQModelKey(String sendType, String postId, String memberId, String listTable, String emailDomain, String rowId ) {
		// Example: server 01, send type CAMP, post 100, member m1, list table LIST_7, domain
		// example.com and row 5 give 01|CAMP|100|m1|7|example.com|5. The text after the last
		// underscore is used, or the whole name if it has no underscore.
		KEY_BUFFER.setLength(0);

		KEY_BUFFER.append(SERVER_ID).append("|").append(sendType).append("|").append(postId).append("|").append(memberId)
		.append("|").append(listTable.substring(listTable.lastIndexOf("_")+1)).append("|").append(emailDomain);
		if("CAMP".equals(sendType)){
			KEY_BUFFER.append("|").append(rowId);
		}
		return KEY_BUFFER.toString();
	}
	
	
	
	public static void main(String[] args) throws Exception
	{
	}


}
