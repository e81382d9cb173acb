package mq;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stands in for the ActiveMQ broker that the sender and the core sender share: starts a real
 * ActiveMQ broker (activemq-broker 5.18.6, not persistent) with one TCP connector on loopback
 * and keeps it up until the process is stopped.
 * Start: java -cp target/classes:$(cat target/cp.txt) mq.ActiveMQBrokerLauncher [tcp://127.0.0.1:61616]
 */
public class ActiveMQBrokerLauncher
{
  public static void main(String[] args) throws Exception
  {
    String connector = args.length > 0 ? args[0] : "tcp://127.0.0.1:61616";
    // The vm transport starts the embedded broker described in brackets and keeps it while this
    // connection is open; activemq-broker has to be on the run's classpath only.
    Connection connection = new ActiveMQConnectionFactory("vm:(broker:(" + connector + ")?persistent=false&useJmx=false)").createConnection();
    connection.start();
    Thread.currentThread().join();
  }
}
