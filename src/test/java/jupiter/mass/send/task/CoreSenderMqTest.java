/*
 * Tests sending through the core sender over ActiveMQ, using an embedded non-persistent broker on
 * a free loopback port. setUp starts the broker and then the program, whose broker URL adds a
 * 50000-byte frame cap, and assigns MassSendTaskTest.dir so that class's send helper and this
 * class's records checks share one directory. The test's own session reads protobuf ReqEmMessage
 * bodies from the request queue and writes ResMessage answers to the response queue. The receive
 * test runs ActiveMQReceiveTask once through Scheduler.runOnce and checks the record lines it
 * writes. The local regist hands spool lines straight to the pool named core.sender and flushes
 * it.
 */
package jupiter.mass.send.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jupiter.common.pool.BufferedAgentPool;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import moon.logprocess.task.ActiveMQReceiveTask;
import pluto.TestEnv;
import pluto.schedule.Scheduler;
import pluto.sender.model.ReqSendMessage.ReqEmMessage;
import pluto.sender.model.ReqSendMessage.ReqMessage;
import pluto.sender.model.ResSendMessage.ResMessage;

/**
 * Sending through the core sender over ActiveMQ (core.sender.mq.use.yn Y) with an embedded broker
 * on loopback. The program's broker URL caps the frame size, so a campaign with a large message
 * cannot be sent. Uses the campaign helpers of MassSendTaskTest.
 */
public class CoreSenderMqTest
{
  /**
   * Queue names shared by the program and this test, one for requests and one for answers.
   */
  static final String REQ = "ems.core.sender.request", RES = "ems.core.sender.response";
  static String url;
  /**
   * Kept so sendConnectionsComeFromOnePool can count the broker's open connections.
   */
  static TransportConnector connector;
  static Session session;

  @BeforeAll
  static void setUp() throws Exception
  {
    BrokerService broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    // Port 0 makes the system pick a port; the real address is read from the connector after
    // start.
    connector = broker.addConnector("tcp://127.0.0.1:0");
    broker.start();
    url = connector.getConnectUri().toString();
    // Only the program's URL gets the frame cap; the test connects with the plain URL, so its own
    // messages are not limited.
    MassSendTaskTest.dir = TestEnv.start("core.sender.mq.use.yn=Y", "core.sender.mq.broker.url=" + url + "?wireFormat.maxFrameSize=50000");
    // AUTO_ACKNOWLEDGE with no transaction means each receive removes its message from the queue
    // at once.
    Connection connection = new ActiveMQConnectionFactory(url).createConnection();
    connection.start();
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @Test
  void campaignPublishesOneRequestPerRecipient() throws Exception
  {
    Files.writeString(MassSendTaskTest.dir.resolve("body.txt"), "body text\n");
    MassSendTaskTest.send("P1", "MassSendTask", "a@example.test", "b@other.test");
    Map<String, ReqMessage> requests = new TreeMap<>();
    try (MessageConsumer consumer = session.createConsumer(session.createQueue(REQ)))
    {
      // Two recipients give two requests; each receive waits up to 10 s.
      for (int i = 0; i < 2; i++)
      {
        ReqMessage request = ReqEmMessage.parseFrom(bytes(consumer.receive(10000))).getReqMessage();
        // Keyed by recipient address, so the order in which requests arrive does not matter.
        requests.put(request.getTo(), request);
      }
    }
    ReqMessage a = requests.get("a@example.test");
    // Recipients get keys ending in 1 and 2 in spool order, and the request carries the sender
    // address and send type MASS.
    assertEquals("01|CAMP|P1|P1M1|01|example.test|1 sender@example.test MASS", a.getKey() + " " + a.getFrom() + " " + a.getSendType());
    assertTrue(a.getMsgContent().getContent().contains("\r\nbody text"), a.getMsgContent().getContent());
    assertEquals("01|CAMP|P1|P1M2|01|other.test|2", requests.get("b@other.test").getKey());
    // Only the first record exists for each member here, since the test sends no answer to this
    // campaign.
    assertEquals("[54/00 250 Start]", TestEnv.records(MassSendTaskTest.dir, "P1M1", 1).toString());
    assertEquals("[54/00 250 Start]", TestEnv.records(MassSendTaskTest.dir, "P1M2", 1).toString());
  }

  @Test
  void receiveTaskWritesAnswersAsRecordsAndDrainsQueue() throws Exception
  {
    // Lines counted before the answers are sent, so only the lines this task run adds are
    // compared.
    int before = TestEnv.lines(MassSendTaskTest.dir).size();
    try (MessageProducer producer = session.createProducer(session.createQueue(RES)))
    {
      producer.send(answer("01|CAMP|P9|ok|01|example.test|7", "0000", "sent"));
      // An answer without a proper key; the line count rising by only two shows that it writes no
      // record.
      producer.send(answer("no key", "0000", ""));
      producer.send(answer("01|CAMP|P9|bad|01|example.test|8", "5093", "550 no such user"));
    }
    assertTrue(Scheduler.runOnce(new ActiveMQReceiveTask()));
    List<String> lines = TestEnv.lines(MassSendTaskTest.dir);
    assertEquals(before + 2, lines.size());
    // The times come from 20240101120000 and 20240101120002, and 2000 matches the two seconds
    // between them in milliseconds.
    assertTrue(lines.contains("01|CAMP|54|10|P9|ok|7|||0|2024-01-01 12:00:00|2024-01-01 12:00:02||2000||example.test|ActiveMQReceiveTask"
        + "|TMS_CAMP_SEND_LIST_01|sent||"), lines.toString());
    // A failing answer's text carries the TMS code 40 and the ActiveMQ code 5093 before the server
    // message.
    assertTrue(lines.contains("01|CAMP|55|40|P9|bad|8|||0|2024-01-01 12:00:00|2024-01-01 12:00:02||2000||example.test|ActiveMQReceiveTask"
        + "|TMS_CAMP_SEND_LIST_01|rcpt_550 receive TMS code[40] ActiveMQ code[5093] =>550 no such user||"), lines.toString());
    // Nothing may remain on the response queue, so all three answers were taken, the keyless one
    // too.
    try (MessageConsumer consumer = session.createConsumer(session.createQueue(RES)))
    {
      assertNull(consumer.receive(500));
    }
  }

  @Test
  void requestThatCannotBeSentGetsErrorRecord80() throws Exception
  {
    // 60000 bytes is more than the 50000-byte frame cap, so the publish fails with a Frame size
    // JMSException.
    Files.writeString(MassSendTaskTest.dir.resolve("body.txt"), "x".repeat(60000));
    MassSendTaskTest.send("P4", "MassSendTask", "big@example.test");
    List<String> records = TestEnv.records(MassSendTaskTest.dir, "P4M1", 2);
    assertEquals("54/00 250 Start", records.get(0));
    assertTrue(records.get(1).startsWith("55/80 ActiveMQ send message Error:javax.jms.JMSException: Frame size"), records.get(1));
  }

  @Test
  void requestThatCannotBeBuiltGetsErrorRecord80() throws Exception
  {
    // no SENDER_EMAIL: the request has no from address
    regist("P5", "", "P5M1");
    List<String> records = TestEnv.records(MassSendTaskTest.dir, "P5M1", 2);
    assertEquals("54/00 250 Start", records.get(0));
    assertTrue(records.get(1).startsWith("55/80 ActiveMQ send message Error:"), records.toString());
  }

  @Test
  void sendConnectionsComeFromOnePool() throws Exception
  {
    // Twelve sends are more than the ten connections the pool is meant to keep, so a growing
    // connection count would show up.
    for (int i = 1; i <= 12; i++)
    {
      regist("P6", "<SENDER_EMAIL>sender@example.test</SENDER_EMAIL>", "P6M" + i);
      assertEquals(1, TestEnv.records(MassSendTaskTest.dir, "P6M" + i, 1).size());
    }
    // the pool keeps at most 10, the test's own session one more
    assertTrue(connector.getConnections().size() <= 11, connector.getConnections().toString());
    // All twelve requests must be on the queue and carry the P6 campaign in their key.
    try (MessageConsumer consumer = session.createConsumer(session.createQueue(REQ)))
    {
      for (int i = 0; i < 12; i++)
        assertTrue(ReqEmMessage.parseFrom(bytes(consumer.receive(10000))).getReqMessage().getKey().contains("|P6|"));
    }
  }

  /** Hands a campaign line of the member to the core.sender pool, with the campaign's content. */
  static void regist(String postId, String sender, String member) throws Exception
  {
    // The sender fragment is put into the XML as given, so callers choose whether SENDER_EMAIL is
    // present; the body file is rewritten first, in case an earlier test left the 60000-byte body.
    Path content = MassSendTaskTest.dir.resolve(postId + ".xml");
    Files.writeString(MassSendTaskTest.dir.resolve("body.txt"), "body text\n");
    Files.writeString(content, "<content><POST_ID>" + postId + "</POST_ID><SENDER_NAME>sender</SENDER_NAME>" + sender + "<SUBJECT>subject</SUBJECT><BODY>"
        + MassSendTaskTest.dir.resolve("body.txt") + "</BODY></content>");
    ContentInfoManager.putContentInfo(ContentInfo.XmlToContentInfo(content.toString()), false);
    // The spool goes to the pool named core.sender, and flushAll pushes it out before the records
    // are read.
    BufferedAgentPool.getPoolByName("core.sender").registSpool("core.sender", "n@example.test|CAMP|" + postId + "|" + member + "|TMS_CAMP_SEND_LIST_01|0|N||1|||name|");
    BufferedAgentPool.flushAll();
  }

  static byte[] bytes(Message message) throws JMSException
  {
    // The buffer is sized from the body length, so one readBytes call reads the whole protobuf
    // message.
    byte[] bytes = new byte[(int) ((BytesMessage) message).getBodyLength()];
    ((BytesMessage) message).readBytes(bytes);
    return bytes;
  }

  static BytesMessage answer(String key, String code, String text) throws JMSException
  {
    BytesMessage message = session.createBytesMessage();
    // Fixed sent and result times make the record lines in the receive test exact.
    message.writeBytes(ResMessage.newBuilder().setKey(key).setCode(code).setMessage(text).setSentTime("20240101120000")
        .setResultTime("20240101120002").build().toByteArray());
    return message;
  }
}
