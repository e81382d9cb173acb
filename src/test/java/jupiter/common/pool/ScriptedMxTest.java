/*
 * Runs delivery against a fake SMTP server in the test process, so the exact command sequence of
 * each session can be checked. setUp binds a ServerSocket on a free port and starts an acceptor
 * thread that gives each connection its own thread running serve. It then starts the program
 * through SmtpDeliveryTest.start with two pools aimed at that port. serve adds "CONNECT" and the
 * first four characters of every command to the shared synchronized commands list, which the tests
 * compare with the sequence they expect. Tests run in method-name order, so the connection-reuse
 * test runs while the server is open and the refusal test closes it last.
 */
package jupiter.common.pool;

import static jupiter.common.pool.SmtpDeliveryTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pluto.TestEnv;

/**
 * Delivery to a scripted MX that notes each connection and command and refuses RCPT of bad@ with 550.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class ScriptedMxTest
{
  static ServerSocket server;
  static Thread acceptor;
  /**
   * Written by every serve thread and read by the test thread, hence the synchronized wrapper; it
   * holds entries from all connections in arrival order.
   */
  static List<String> commands = Collections.synchronizedList(new ArrayList<>());
  static Path dir;

  /**
   * Sends the 220 greeting, then answers each command line until the client closes, so one call
   * covers one whole SMTP session.
   */
  static void serve(Socket socket)
  {
    try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
    {
      commands.add("CONNECT");
      out.print("220 mx\r\n");
      out.flush();
      for (String line; (line = in.readLine()) != null;)
      {
        String verb = line.length() < 4 ? line : line.substring(0, 4);
        commands.add(verb);
        if (verb.equals("DATA"))
        {
          out.print("354 go\r\n");
          out.flush();
          // Reads the message lines up to the lone "." so the body is not taken as commands; the
          // reply below then answers the end of the data with 250.
          while (!in.readLine().equals("."))
            ;
        }
        out.print(line.contains("bad@") ? "550 5.1.1 no such user\r\n" : verb.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
        out.flush();
      }
    }
    catch (Exception e)
    {
    }
  }

  @BeforeAll
  static void setUp() throws Exception
  {
    // Port 0 makes the system pick a free port; its number is passed to the program below as the
    // SMTP port.
    server = new ServerSocket(0);
    acceptor = new Thread(() -> {
      try
      {
        // Leaves only when accept throws, which happens once the second test closes the server and
        // lets acceptor.join return.
        while (true)
        {
          Socket socket = server.accept();
          new Thread(() -> serve(socket)).start();
        }
      }
      catch (Exception e)
      {
      }
    });
    acceptor.start();
    // The "multi" pool takes example.test with the Multiple actor; "single" has no domain, so
    // pool() marks it default, and other.test goes there with the Single actor.
    dir = start(pool("multi", "FixedDomainBufferedAgentPool", "Multiple", "example.test", "")
        + pool("single", "FixedDomainBufferedAgentPool", "Single", null, ""), server.getLocalPort());
  }

  @Test
  void multipleRcptActorSendsABundleInOneTransactionAndReusesTheConnection() throws Exception
  {
    // the actor has waited since the start; the DELAY of a result counts from the connect
    Thread.sleep(1500);
    // holding the pool keeps its actor from taking the first bundle before the second is queued
    synchronized (BufferedAgentPool.getAgentPool("example.test"))
    {
      regist("m1@example.test", "m2@example.test", "m3@example.test");
      regist("m4@example.test", "m5@example.test", "m6@example.test");
    }
    for (String member : new String[] { "m1", "m2", "m3", "m4", "m5", "m6" })
    {
      // All six members, from both bundles, must reach a second record starting with 54/10.
      assertEquals("54/10", TestEnv.records(dir, member, 2).get(1).substring(0, 5));
    }
    for (String line : TestEnv.lines(dir))
    {
      // The -1 limit keeps trailing empty fields, so index 13 exists even when the line ends in
      // empty fields.
      String[] f = line.split("\\|", -1);
      // Each line must either have "00" in field 3 or a field 13 below 1000, so the 1500 ms sleep
      // must not be counted there.
      assertTrue(f[3].equals("00") || Long.parseLong(f[13]) < 1000, line);
    }
    // QUIT arrives after the records are written, so this polls for up to 50 × 100 ms = 5 s before
    // comparing.
    for (int i = 0; i < 50 && !commands.contains("QUIT"); i++)
    {
      Thread.sleep(100);
    }
    // One CONNECT and one EHLO for six recipients: both bundles go over the same connection, split
    // by RSET, and each carries three RCPTs in one transaction.
    assertEquals(List.of("CONNECT", "EHLO", "MAIL", "RCPT", "RCPT", "RCPT", "DATA", "RSET", "MAIL", "RCPT", "RCPT", "RCPT", "DATA", "QUIT"), commands);
  }

  @Test
  void refusedRecipientAndRefusedConnectionGetErrorRecords() throws Exception
  {
    regist("ok@other.test", "bad@other.test", "fine@other.test");
    // Only bad@ is refused with the server's own text; ok and fine in the same bundle still get
    // 250 ok.
    assertEquals(List.of("54/00 250 Start", "55/40 550 5.1.1 no such user"), TestEnv.records(dir, "bad", 2));
    assertEquals("54/10 250 ok", TestEnv.records(dir, "ok", 2).get(1));
    assertEquals("54/10 250 ok", TestEnv.records(dir, "fine", 2).get(1));

    // the port is free only once the thread blocked in accept has left it
    server.close();
    // Waits until the acceptor thread has left accept after close made it throw.
    acceptor.join();
    // Nothing listens on the port now, so the connection is refused and each member's second
    // record must start with 55/70.
    regist("x1@example.test", "x2@example.test");
    for (String member : new String[] { "x1", "x2" })
    {
      List<String> records = TestEnv.records(dir, member, 2);
      assertEquals("54/00", records.get(0).substring(0, 5));
      assertEquals("55/70", records.get(1).substring(0, 5));
    }
  }
}
