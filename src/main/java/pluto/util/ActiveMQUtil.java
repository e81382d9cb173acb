/*
 * Wraps JMS access to an ActiveMQ broker for sending request messages and receiving responses,
 * with the broker URL and both queue names read once from eMsSystem when the class loads. Callers
 * must open a side first: createActiveMQSendConnection before sendMessage, or
 * createActiveMQReceiveConnection before receiveMessage, because those methods use the session and
 * consumer the create methods set. Send connections come from one static pool shared by all
 * instances, while receive connections open directly. closeActiveMQConnection releases whatever
 * the instance holds.
 */
package pluto.util;

import com.humuson.tms.common.util.DateConverter;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.sender.model.ReqSendMessage;

public class ActiveMQUtil {
    private static final Logger log = LoggerFactory.getLogger(ActiveMQUtil.class);

    /**
     * Empty when the property is missing; set once by the static block below and read by every
     * instance.
     */
    private static String BROKER_URL			= "";
	private static String REQ_QUEUE_NAME		= "";
	private static String RES_QUEUE_NAME		= "";

	static {
		BROKER_URL			= eMsSystem.getProperty("core.sender.mq.broker.url", "");
		REQ_QUEUE_NAME		= eMsSystem.getProperty("core.sender.mq.request.que.name", "");
		RES_QUEUE_NAME		= eMsSystem.getProperty("core.sender.mq.response.que.name", "");
	}

	// one pool for every send side of the process
	private static PooledConnectionFactory SEND_POOL = null;

	/**
	 * Each instance holds one connection and session, null until a create method runs and then set
	 * by whichever ran last.
	 */
	private Connection connection;
	private Session session;

	private MessageProducer producer;
	private MessageConsumer consumer;

	public ActiveMQUtil() {
		this.connection = null;
		this.session = null;
		this.producer = null;
		this.consumer = null;
	}

	public Session getSession() {
		return this.session;
	}

	/**
	 * Sends non-persistently to the request queue. Each call closes the previous producer and
	 * creates a new one.
	 */
	public void sendMessage(Object model) throws JMSException {
        // The queue is looked up from REQ_QUEUE_NAME on every call; session is null until a create
        // method has run, so one must come first.
        Destination destination = this.session.createQueue(REQ_QUEUE_NAME);
        if (producer != null) producer.close();
        producer = this.session.createProducer(destination);
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        // Models other than ReqEmMessage go out as an empty BytesMessage, since toMessage writes
        // bytes only for that type.
        producer.send(toMessage(model, this.session));
    }

	/**
	 * Waits up to 1000 ms and returns null if nothing arrives; a message that is not a
	 * BytesMessage makes the cast throw. Needs createActiveMQReceiveConnection first, which sets
	 * consumer.
	 */
	public BytesMessage receiveMessage() throws JMSException{
		return (BytesMessage) this.consumer.receive(1000);
    }

    /**
     * The send side goes through one pooled factory capped at 10 connections, built at the first
     * call. The receive side connects directly.
     */
    public void createActiveMQSendConnection() throws JMSException {
        // The null check and the assignment share the class lock, so threads opening send
        // connections at the same time build only one pool.
        synchronized (ActiveMQUtil.class) {
            if (SEND_POOL == null) SEND_POOL = createPooledConnectionFactory(createActiveMQConnectionFactory());
        }

        // Takes a connection from the shared pool instead of opening a new broker connection.
        this.connection = SEND_POOL.createConnection();
        this.connection.start();

        this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    public void createActiveMQReceiveConnection() throws JMSException {
    	ActiveMQConnectionFactory connectionFactory = createActiveMQConnectionFactory();

        this.connection = connectionFactory.createConnection();
        // JMS delivers nothing to a consumer until its connection is started, so start has to come
        // before receive.
        this.connection.start();

        this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        Destination destination = this.session.createQueue(RES_QUEUE_NAME);
        this.consumer = this.session.createConsumer(destination);
    }

    private ActiveMQConnectionFactory createActiveMQConnectionFactory() {
        return new ActiveMQConnectionFactory(BROKER_URL);
    }

    private PooledConnectionFactory createPooledConnectionFactory(ActiveMQConnectionFactory connectionFactory) {
        PooledConnectionFactory pooledConnectionFactory =
                new PooledConnectionFactory();
        pooledConnectionFactory.setConnectionFactory(connectionFactory);
        // The cap of 10 applies to all send-side instances together.
        pooledConnectionFactory.setMaxConnections(10);

        return pooledConnectionFactory;
    }

	/**
	 * Closes in reverse order of creation; each field is null-checked because an instance may have
	 * opened only one side.
	 */
	public void closeActiveMQConnection() throws JMSException {
		if(this.producer != null) {
			this.producer.close();
		}

		if(this.consumer != null) {
			this.consumer.close();
		}

		if(this.session != null) {
			this.session.close();
		}

		if(this.connection != null) {
			this.connection.close();
		}
	}

	public Message toMessage(Object object, Session session) throws JMSException {
		BytesMessage byteMessage = session.createBytesMessage();

		if(object instanceof ReqSendMessage.ReqEmMessage) {
			byteMessage.writeBytes(((ReqSendMessage.ReqEmMessage)object).toByteArray());
		}

		return byteMessage;
	}

	 /**
	  * Builds one ReqEmMessage from fixed sample mail text, sends it to the request queue, and
	  * closes the connection in finally even when the send throws.
	  */
	 public static void testSend() throws Exception {
    	String tc = "From: \"=?euc-kr?B?udrB1sij?=\" <sender@mail.example>\r\nTo: \"=?euc-kr?B?dGVzdA==?=\" <sender@mail.example>\r\nReply-to: <sender@mail.example>\r\nSubject: =?euc-kr?B?xde9usauuN7Az8DUtM+02S4=?=\r\nDate: Tue, 23 Feb 2021 17:42:02 +0900\r\nX-WORKER_ID: <single.default_Worker_19>\r\nX-MAIL_ID: <UE9TVF9JRD0yMDIxMDIyM18xOQ==>\r\nX-MEMBER_ID: <TV9JRD10bXNfMzEyOTczNTU=>\r\nX-SEND_TYPE: <U1RZUEU9QVVUTw==>\r\nX-LIST_TABLE: <TElTVF9UQUJMRT1UTVNfQVVUT19TRU5EX0xJU1RfMDE=>\r\nX-Mailer: eMsSMTP Ver6.5( PLUTO-build 0322 )\r\nMIME-Version: 1.0\r\nMessage-ID: <202102231742024642_TMS@mail.example>\r\nContent-Type: text/html;\r\n        charset=\"euc-kr\"\r\nContent-Transfer-Encoding: 8bit\r\n\r\n\ud14c\uc2a4\ud2b8\uba54\uc77c\r\ntest\r\ntms";
    	ReqSendMessage.ReqEmMessage.Builder reqEmMessageBuilder = ReqSendMessage.ReqEmMessage.newBuilder();
    	ReqSendMessage.Content.Builder content = ReqSendMessage.Content.newBuilder();

    	content.setContent(tc);

        reqEmMessageBuilder.getReqMessageBuilder().setCustomCode("");
        reqEmMessageBuilder.getReqMessageBuilder().setChannel(ReqSendMessage.Channel.EM);
        reqEmMessageBuilder.getReqMessageBuilder().setKey("key test");
        reqEmMessageBuilder.getReqMessageBuilder().setFrom("sender@mail.example");
        reqEmMessageBuilder.getReqMessageBuilder().setTo("sender@mail.example");
        reqEmMessageBuilder.getReqMessageBuilder().setReqTime(DateConverter.getCurrentDate("yyyyMMddHHmmss"));
        reqEmMessageBuilder.getReqMessageBuilder().setSendType("AUTO");
        reqEmMessageBuilder.getReqMessageBuilder().setPriority(0);
        reqEmMessageBuilder.getReqMessageBuilder().setMsgContent(content);
        ActiveMQUtil m = new ActiveMQUtil();

        m.createActiveMQSendConnection();
        try {
            m.sendMessage(reqEmMessageBuilder.build());
        } finally {
            m.closeActiveMQConnection();
        }
    }

	public static void main(String[] args) throws Exception {
		new ActiveMQUtil();
    }
}
