/*
 * Drains send-result messages from an ActiveMQ queue and turns each one into a result record for
 * the log composer, but only when the core.sender.mq.use.yn property is "Y". Each message body is
 * parsed into a ResMessage, and its sender code is mapped to a TMS code. Its pipe-separated key is
 * split into fixed slots of the shared RCPT_ARRAY by resToArray, which must succeed before
 * success_process or error_process reads those slots. The shared array, sendState and TMP_BUFFER
 * are reused for every message, which is why work is synchronized.
 */
package moon.logprocess.task;

import com.humuson.tms.common.util.DateConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.log.Log;
import pluto.log.SmtpLogger;
import pluto.mail.SendState;
import pluto.schedule.Task;
import pluto.sender.model.ResSendMessage;
import pluto.sender.model.SenderCodeAndTmsCodeSync;
import pluto.util.ActiveMQUtil;
import pluto.util.convert.DelimConvertor;

public class ActiveMQReceiveTask extends Task implements Log {
    private static final Logger log = LoggerFactory.getLogger(ActiveMQReceiveTask.class);

    /**
     * Read once when the class loads, so a changed property needs a restart; only the exact value
     * "Y" enables receiving.
     */
    private static String CORE_SENDER_MQ_USE_YN = null;

    static {
        CORE_SENDER_MQ_USE_YN = eMsSystem.getProperty("core.sender.mq.use.yn", "N");
    }

    protected SendState sendState = new SendState();
    protected Composer composer = null;
    /**
     * Slots 0, 1, 2, 7, 10, 12 and 16 to 18 are filled by resToArray. Slots 11, 13 and 14 are read
     * by resultLog but never written in this class, so they stay null unless a subclass fills
     * them.
     */
    protected String[] RCPT_ARRAY = new String[19];

    protected StringBuffer  TMP_BUFFER = null;

    protected ActiveMQUtil mqUtil = null;

    public ActiveMQReceiveTask() {
        setName("ActiveMQReceiveTask");
        setTaskID("ActiveMQReceiveTask");

        TMP_BUFFER = new StringBuffer(256);

        composer = Composer.getComposerInstance();

        mqUtil = new ActiveMQUtil();
    }

    @Override
    public void execute_initiate() throws Exception {
        log.info("execute_initiate ActiveMQReceiveTask");
    }

    @Override
    public void execute() throws Exception {
        log.info("execute ActiveMQReceiveTask");
        // With any other value, each scheduled run only logs and returns.
        if ("Y".equals(CORE_SENDER_MQ_USE_YN)) {
            work();
        }
    }

    /**
     * One call drains the queue until receiveMessage returns null, then closes the connection in
     * the finally block. The next scheduled execute opens a fresh connection.
     */
    protected synchronized void work() throws Exception {
        try {
            mqUtil.createActiveMQReceiveConnection();

            while (true) {
                try {
                    BytesMessage byteMessage = mqUtil.receiveMessage();
                    if (byteMessage == null) {
                        break;
                    }

                    // The body length is cast to int, and the whole body is read at once. reset()
                    // rewinds the body.
                    byte[] bytes = new byte[(int) byteMessage.getBodyLength()];
                    byteMessage.readBytes(bytes);
                    byteMessage.reset();

                    ResSendMessage.ResMessage resMessage = ResSendMessage.ResMessage.parseFrom(bytes);

                    String key = resMessage.getKey();
                    String code = resMessage.getCode();
                    String message = resMessage.getMessage();

                    // The sender code is mapped to the TMS code stored in the log and to the text
                    // used in failure messages.
                    SenderCodeAndTmsCodeSync senderCodeAndTmsCodeSync = SenderCodeAndTmsCodeSync.findByCode(code);
                    String tmsCode = senderCodeAndTmsCodeSync.getTmsCode();
                    String smtpMessage = senderCodeAndTmsCodeSync.getMessage();

                    log.info("ActiveMQ response :: {}", key + ", code : " + code);

                    // A key or timestamp that fails to parse is logged and skipped, so no result
                    // record is written for it.
                    if (!resToArray(resMessage)) {
                        log.error("ActiveMQ response key parse error => key : {}, sendTime : {}, resultTime : {}", key, resMessage.getSentTime(), resMessage.getResultTime());
                        continue;
                    }

                    // This clears the previous message's state, so a failure text cannot carry
                    // over into a later record.
                    sendState.reset();

                    // Only TMS code "00" counts as success. Any other code is logged as a failure,
                    // with the sender and TMS codes embedded in the message.
                    if ("00".equals(tmsCode)) {
                        sendState.set(message, tmsCode);  // 성공
                        success_process(RCPT_ARRAY);
                    } else {
                        sendState.set(smtpMessage + " receive TMS code[" + tmsCode + "] ActiveMQ code[" + code + "] =>" + message, tmsCode); // 실패
                        error_process(RCPT_ARRAY);
                    }
                } catch (JMSException e) {
                    log.error("ActiveMQ receive error :: {}", e.getMessage());
                    continue;
                }
            }
        } catch (JMSException e) {
            log.error("ActiveMQ Connection error ::: {}", e.getMessage());
        } finally {
            mqUtil.closeActiveMQConnection();
        }
    }

    @Override
    public void execute_initiateError(Throwable thw) {
        log.error("ActiveMQReceive error :: {}", thw.getMessage());
    }

    @Override
    public void release_Resource() {
        log.info("release_Resource ActiveMQReceiveTask");
        try {
            mqUtil.closeActiveMQConnection();
        } catch (JMSException e) {
            log.error("ActiveMQ close error :: {}", e.getMessage());
        }
    }

    /**
     * This clears exactly the slots resToArray may write. Without it, for example, a CAMP
     * message's ROW_ID in slot 12 would remain for a following AUTO message.
     */
    private void resetArray() {
        RCPT_ARRAY[16] = null;
        RCPT_ARRAY[0] = null;
        RCPT_ARRAY[1] = null;
        RCPT_ARRAY[2] = null;
        RCPT_ARRAY[10] = null;
        RCPT_ARRAY[7] = null;
        RCPT_ARRAY[12] = null;
        RCPT_ARRAY[17] = null;
        RCPT_ARRAY[18] = null;
    }

    // key 형식: SERVER_ID|STYPE|POST_ID|M_ID|테이블접미사|DOMAIN[|ROW_ID(CAMP)]
    private boolean resToArray(ResSendMessage.ResMessage resMessage) {
        this.resetArray();

        String key = resMessage.getKey();
        String sendTime = resMessage.getSentTime();
        String resultTime = resMessage.getResultTime();

        String sendType = "";

        // Example: "S1|CAMP|P9|u@x|05|x.com|77" gives slot 16 "S1", 0 "CAMP", 1 "P9", 2 "u@x", 10
        // "TMS_CAMP_SEND_LIST_05", 7 "x.com" and 12 "77".
        int idx1 = key.indexOf("|");
        if (idx1 < 0) return false;
        RCPT_ARRAY[16] = key.substring(0, idx1);

        idx1++;
        int idx2 = key.indexOf("|", idx1);
        if (idx2 < 0) return false;
        sendType = key.substring(idx1, idx2);
        RCPT_ARRAY[0] = sendType;

        idx1 = idx2 + 1;
        idx2 = key.indexOf("|", idx1);
        if (idx2 < 0) return false;
        RCPT_ARRAY[1] = key.substring(idx1, idx2);

        idx1 = idx2 + 1;
        idx2 = key.indexOf("|", idx1);
        if (idx2 < 0) return false;
        RCPT_ARRAY[2] = key.substring(idx1, idx2);

        idx1 = idx2 + 1;
        idx2 = key.indexOf("|", idx1);
        if (idx2 < 0) return false;
        RCPT_ARRAY[10] = "TMS_" + sendType + "_SEND_LIST_" + key.substring(idx1, idx2);

        // For AUTO, everything after the fifth bar, including any further bars, becomes the
        // domain. Send types other than AUTO and CAMP ignore the rest of the key and leave slots 7
        // and 12 null.
        if ("AUTO".equals(sendType)) {
            idx1 = idx2 + 1;
            if (idx2 < 0) return false;
            RCPT_ARRAY[7] = key.substring(idx1);

        } else if ("CAMP".equals(sendType)) {
            // CAMP requires a sixth bar; without it the key is rejected.
            idx1 = idx2 + 1;
            idx2 = key.indexOf("|", idx1);
            if (idx2 < 0) return false;
            RCPT_ARRAY[7] = key.substring(idx1, idx2);

            idx1 = idx2 + 1;
            if (idx2 < 0) return false;
            RCPT_ARRAY[12] = key.substring(idx1);
        }

        // Both timestamps must be present. They are converted from yyyyMMddHHmmss to the
        // "yyyy-MM-dd HH:mm:ss" form that getDelay parses.
        if (sendTime == null || "".equals(sendTime)) return false;
        RCPT_ARRAY[17] = DateConverter.getFormattedDate(sendTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");

        if (resultTime == null || "".equals(resultTime)) return false;
        RCPT_ARRAY[18] = DateConverter.getFormattedDate(resultTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");

        return true;
    }

    protected void success_process(String[] _AGENT_ARRAY_) {
        // A success is recorded with type "54", fixed code "10" and the accepted log level.
        resultLog(_AGENT_ARRAY_, "54", "10", sendState.getMESSAGE(), SendState.LEVEL_ACCEPTED, sendState.getMGS_SEQ());
    }

    protected void error_process(String[] _AGENT_ARRAY_) {
        // A failure is recorded with type "55" and the TMS code that work placed in sendState.
        resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), sendState.getMESSAGE(), sendState.getLogLevel(), sendState.getMGS_SEQ());

    }

    protected void resultLog(String[] agentArray, String type, String code, String msg, short logLevel, String mgsSeq) {
        // The composer is a single shared instance, so all properties and the put are done under
        // its lock. Otherwise another thread's fields could mix into this record.
        synchronized (composer.getLock()) {
            composer.setProperty("SERVER_ID", agentArray[16]);
            composer.setProperty("STYPE", agentArray[0]);
            composer.setProperty("T_TYPE", type);
            composer.setProperty("T_CODE", code);
            composer.setProperty("POST_ID", agentArray[1]);
            
            // M_ID에 포함된 구분자 문자를 인코딩하여 기록
            TMP_BUFFER.setLength(0);
            DelimConvertor.encodeToBuffer(TMP_BUFFER, agentArray[2]);
            composer.setProperty("M_ID",     TMP_BUFFER.toString());
            
            composer.setProperty("ROW_ID", agentArray[12]);
            composer.setProperty("OS", agentArray[13]);
            composer.setProperty("NOTI_FLAG", agentArray[14]);
            composer.setProperty("STEP", "0");
            composer.setProperty("T_DATE", agentArray[17]);
            composer.setProperty("RESULT_DATE", agentArray[18]);
            composer.setProperty("MX_RECORD", "");
            composer.setProperty("DELAY", String.valueOf(getDelay(agentArray[17], agentArray[18])));
            composer.setProperty("TOKEN_ID", agentArray[11]);
            composer.setProperty("DOMAIN", agentArray[7]);
            composer.setProperty("WORKER", getName());
            composer.setProperty("LIST_TABLE", agentArray[10]);
            composer.setProperty("ETC_LOG", msg);
            // MGS_SEQ is written only when the locale flag is on.
            if (eMsLocale.MGS_FLAG)
                composer.setProperty("MGS_SEQ", mgsSeq);

            SmtpLogger.put(composer);
        }
    }

    /**
     * This returns the result time minus the send time in milliseconds. For example, 10:00:00 and
     * 10:00:05 give 5000. If either parse fails, it logs and returns 0.
     */
    private static long getDelay(String sendTime, String resultTime) {
        long delay = 0;
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date sendTimeDate = new Date();
        Date resultTimeDate = new Date();
        try {
            sendTimeDate = df.parse(sendTime);
            resultTimeDate = df.parse(resultTime);
            delay = resultTimeDate.getTime() - sendTimeDate.getTime();
        } catch (ParseException e) {
            log.error("Delay error :: {}", e.getMessage());
        }
        return delay;
    }

    public static void main(String[] args) throws Exception {

    }
}
