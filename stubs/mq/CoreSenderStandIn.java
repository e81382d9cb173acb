package mq;

import com.humuson.tms.common.util.DateConverter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.sender.model.ReqSendMessage;
import pluto.sender.model.ResSendMessage;
import pluto.sender.model.SmtpStatusCode;

/**
 * Stands in for the core sender, the other server that delivers the EM requests of the
 * core.sender pool: it takes each ReqEmMessage from the request queue and answers a ResMessage on
 * the response queue with the same key, code 0000 when the To address has a local part and a
 * domain (else the code and message of rcpt_501), the request time as sent time and the current
 * time as result time. It delivers no mail.
 * Start: java -cp target/classes:$(cat target/cp.txt) mq.CoreSenderStandIn [conf/ems.properties]
 */
public class CoreSenderStandIn implements MessageListener
{
  private final static Logger log = LoggerFactory.getLogger(CoreSenderStandIn.class);

  private final Session session;
  private final MessageProducer producer;

  private CoreSenderStandIn(Session session, String resQueue) throws JMSException
  {
    this.session = session;
    this.producer = session.createProducer(session.createQueue(resQueue));
  }

  /** Answers the requests until the returned connection is closed. */
  public static Connection start(String brokerUrl, String reqQueue, String resQueue) throws JMSException
  {
    Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createConsumer(session.createQueue(reqQueue)).setMessageListener(new CoreSenderStandIn(session, resQueue));
    connection.start();
    return connection;
  }

  @Override
  public void onMessage(Message message)
  {
    try
    {
      BytesMessage request = (BytesMessage) message;
      byte[] bytes = new byte[(int) request.getBodyLength()];
      request.readBytes(bytes);
      ReqSendMessage.ReqMessage req = ReqSendMessage.ReqEmMessage.parseFrom(bytes).getReqMessage();
      int at = req.getTo().indexOf('@');
      SmtpStatusCode code = at > 0 && at < req.getTo().length() - 1 ? SmtpStatusCode.success : SmtpStatusCode.rcpt_501;
      BytesMessage answer = session.createBytesMessage();
      answer.writeBytes(ResSendMessage.ResMessage.newBuilder().setKey(req.getKey()).setCode(code.getCode())
        .setMessage(code.getMessage()).setSentTime(req.getReqTime())
        .setResultTime(DateConverter.getCurrentDate("yyyyMMddHHmmss")).build().toByteArray());
      producer.send(answer);
    }
    catch (Exception e)
    {
      log.error("request not answered", e);
    }
  }

  /** Reads the broker URL and both queue names from the settings file. */
  public static void main(String[] args) throws Exception
  {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "conf/ems.properties"))
    {
      settings.load(in);
    }
    start(settings.getProperty("core.sender.mq.broker.url"), settings.getProperty("core.sender.mq.request.que.name"),
      settings.getProperty("core.sender.mq.response.que.name"));
    Thread.currentThread().join();
  }
}
