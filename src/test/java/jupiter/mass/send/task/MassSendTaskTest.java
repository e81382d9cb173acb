/*
 * Drives whole campaign sends through the scheduler and checks what reaches a GreenMail SMTP
 * server, what result records the senders write, and the schedule state left in the database. Each
 * test inserts a campaign row and its targets with campaign, then send runs DbTaskLauncher twice:
 * the first run must leave STATE at 20, the second sends. received waits for the expected messages
 * at the mail server, and TestEnv.records polls the result logs under the temp dir. The database
 * and the mail server are set up once for the class, so every test uses its own POST_ID, and the
 * mailboxes are emptied before each test.
 */
package jupiter.mass.send.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import static pluto.TestEnv.enc;
import static pluto.TestEnv.query;
import static pluto.TestEnv.sql;

import pluto.TestEnv;
import pluto.common.task.DenyFilterTask;
import pluto.common.task.HardBounceFilterTask;
import pluto.schedule.DbTaskLauncher;
import pluto.schedule.Scheduler;

/**
 * Campaign sends started by DbTaskLauncher (a first run spools the row, a second sends it), with
 * GreenMail as the MX of the test domains (dnsmasq on 127.0.0.1:5300).
 */
public class MassSendTaskTest
{
  /**
   * One mail server for the whole class; each test sees only its own messages because purge
   * empties every mailbox first.
   */
  static GreenMail mx;
  /**
   * Temp dir returned by TestEnv.start; it holds body.txt, each campaign's content XML and the
   * log/smtp and log/error trees the tests read.
   */
  static Path dir;

  @BeforeAll
  static void setUp() throws Exception
  {
    int port;
    // Binding port 0 lets the system pick a free port, and the socket is closed again before
    // GreenMail binds the same port.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    mx = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    mx.start();
    // Started once per class, so all tests share one in-memory database. The overrides turn on
    // address encryption and both filters, and mark paused.test as a paused domain.
    dir = TestEnv.start("smtp.port=" + port, "member.info.encrypt.yn=Y", "deny.filter.check=Y", "hardbounce.filter.check=Y",
        "mail.send.pause.domains=paused.test");
    // Every campaign's BODY element points at this file.
    Files.writeString(dir.resolve("body.txt"), "body text\n");
  }

  @BeforeEach
  void purge() throws Exception
  {
    mx.purgeEmailFromAllMailboxes();
  }

  @Test
  void spooledCampaignIsSentAndDone() throws Exception
  {
    send("P1", "MassSendTask", enc("a@example.test"), enc("b@example.test"), enc("c@other.test"));
    assertEquals("[a@example.test, b@example.test, c@other.test]", received(3));
    assertEquals("40", query("SELECT STATE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P1'"));
  }

  @Test
  void deniedAndHardBouncedAddressesAreRejected() throws Exception
  {
    // Deny entries are stored encrypted, hard bounces in plain text; both filters are loaded by
    // their own tasks before the send, which is when the send task sees them.
    sql("INSERT INTO TMS_DENY_LIST VALUES ('" + enc("deny@example.test") + "')");
    sql("INSERT INTO TMS_HARDBOUNCE_SUMMARY (EMAIL) VALUES ('hb@example.test')");
    assertTrue(Scheduler.runOnce(new DenyFilterTask()));
    assertTrue(Scheduler.runOnce(new HardBounceFilterTask()));
    // Mixes encrypted tokens with a plain one, so the hard-bounce match does not depend on the
    // token being encrypted.
    send("P2", "MassSendTask", enc("deny@example.test"), "hb@example.test", enc("ok@example.test"));
    assertEquals("[ok@example.test]", received(1));
    // Each rejected member gets two records, 54/00 then 55/31 with the same message, and records
    // waits until both are logged.
    assertEquals("[54/00 550 REJECTED, 55/31 550 REJECTED]", TestEnv.records(dir, "P2M1", 2).toString());
    assertEquals("[54/00 550 REJECTED, 55/31 550 REJECTED]", TestEnv.records(dir, "P2M2", 2).toString());
  }

  @Test
  void pausedUnknownAndDomainlessAddressesAreNotSent() throws Exception
  {
    // Four kinds of address: one in the paused domain, one whose domain does not resolve, one
    // without an @ and one that is sent.
    send("P3", "MassSendTask", "x@paused.test", "y@nowhere.test", "nodomain", "z@example.test");
    assertEquals("[z@example.test]", received(1));
    assertEquals("[54/00 550 REJECTED, 55/31 550 REJECTED]", TestEnv.records(dir, "P3M1", 2).toString());
    List<String> unknown = TestEnv.records(dir, "P3M2", 2);
    // The unresolvable domain gets 54/00 and then 55/20, whose message names the
    // NameNotKnownException.
    assertEquals("54/00", unknown.get(0).substring(0, 5));
    assertEquals("55/20", unknown.get(1).substring(0, 5));
    assertTrue(unknown.get(1).contains("NameNotKnownException"), unknown.get(1));
    String errors = "";
    // Error logs sit in year/month/day subdirectories, so the tree is walked and every file is
    // concatenated.
    try (Stream<Path> files = Files.walk(dir.resolve("log/error")))
    {
      for (Path file : files.filter(Files::isRegularFile).toList())
      {
        errors += Files.readString(file);
      }
    }
    // The address without a domain writes no result record, only an error line with the address,
    // the type, the post and the member ID.
    assertTrue(errors.contains("nodomain|CAMP|P3|P3M3|"), errors);
  }

  @Test
  void rejectRuleDropsMembersSpoolWithoutRecord() throws Exception
  {
    // Rejects member P4M1 of campaign P4 by ID.
    sql("INSERT INTO TMS_CAMP_REJECT_FILTER VALUES ('P4', 'M', 'P4M1')");
    send("P4", "MassSendTask", "r1@example.test", "r2@example.test");
    assertEquals("[r2@example.test]", received(1));
    assertEquals("54/10", TestEnv.records(dir, "P4M2", 2).get(1).substring(0, 5));
    // With count 0, records reads the logs once after 100 ms and stops, so this checks that
    // nothing was written for P4M1 by then.
    assertEquals(0, TestEnv.records(dir, "P4M1", 0).size());
  }

  @Test
  void stoppedCampaignEndsWithThreadStatus32() throws Exception
  {
    campaign("P5", "MassSendTask", "s@example.test");
    // First launcher run spools the campaign; STOP_FLAG is set between the spool run and the send
    // run.
    assertTrue(Scheduler.runOnce(new DbTaskLauncher()));
    sql("UPDATE TMS_CAMP_SCHEDULE SET STOP_FLAG = 'Y' WHERE POST_ID = 'P5'");
    assertTrue(Scheduler.runOnce(new DbTaskLauncher()));
    assertEquals("32", query("SELECT THREAD_STATUS FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P5'"));
    assertEquals("30", query("SELECT STATE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P5'"));
    assertEquals(0, mx.getReceivedMessages().length);
  }

  @Test
  void resendSendsEncryptedLinesWithoutDenyAndHardBounceFilters() throws Exception
  {
    sql("INSERT INTO TMS_DENY_LIST VALUES ('" + enc("deny6@example.test") + "')");
    sql("INSERT INTO TMS_HARDBOUNCE_SUMMARY (EMAIL) VALUES ('hb6@example.test')");
    assertTrue(Scheduler.runOnce(new DenyFilterTask()));
    assertTrue(Scheduler.runOnce(new HardBounceFilterTask()));
    // With MassResendTask, both the denied and the hard-bounced address are delivered, although
    // both filters were loaded.
    send("P6", "MassResendTask", enc("deny6@example.test"), enc("hb6@example.test"));
    assertEquals("[deny6@example.test, hb6@example.test]", received(2));
    assertEquals("40", query("SELECT STATE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P6'"));
  }

  /** A campaign row with its content and one target per token (member IDs postId + M1, M2...). */
  static void campaign(String postId, String sendTask, String... tokens) throws Exception
  {
    // Content file named after the post, e.g. P1.xml in the temp dir; its BODY holds the path of
    // body.txt.
    Path content = dir.resolve(postId + ".xml");
    Files.writeString(content, "<content><POST_ID>" + postId + "</POST_ID><SENDER_NAME>sender</SENDER_NAME><SENDER_EMAIL>sender@example.test"
        + "</SENDER_EMAIL><SUBJECT>subject</SUBJECT><CHARSET>UTF-8</CHARSET><ENCODING>8bit</ENCODING><BODY>" + dir.resolve("body.txt") + "</BODY></content>");
    // STATE 00 lets the launcher pick the row up; the send class is the given simple name in the
    // jupiter.mass.send.task package.
    sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, STATE, SPOOL_TASK_CLASS, SEND_TASK_CLASS, CONTENT_CONF) VALUES ('" + postId
        + "', '00', 'venus.spool.auto.task.CampBaseSpoolTask', 'jupiter.mass.send.task." + sendTask + "', '" + content + "')");
    for (int i = 0; i < tokens.length; i++)
    {
      // Token i becomes ROW_ID i+1 with member ID postId + "M" + (i+1), so P2 with three tokens
      // gives P2M1, P2M2 and P2M3, the names the tests pass to TestEnv.records.
      sql("INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID, TMS_M_NAME, TMS_M_TOKEN) VALUES ('" + postId + "', " + (i + 1) + ", '"
          + postId + "M" + (i + 1) + "', 'name', '" + tokens[i] + "')");
    }
  }

  /** Spools the campaign and sends it, each by a launcher run. */
  static void send(String postId, String sendTask, String... tokens) throws Exception
  {
    campaign(postId, sendTask, tokens);
    assertTrue(Scheduler.runOnce(new DbTaskLauncher()));
    // The spool run must have set STATE to 20 before the second run can send.
    assertEquals("20", query("SELECT STATE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '" + postId + "'"));
    assertTrue(Scheduler.runOnce(new DbTaskLauncher()));
  }

  /** The recipients of the messages at the MX, once count have come and no more after a while. */
  static String received(int count) throws Exception
  {
    // Fails if count messages have not arrived within 20 seconds.
    assertTrue(mx.waitForIncomingEmail(20000, count));
    // The extra half second lets any unexpected further message arrive, so it shows up in the
    // result.
    Thread.sleep(500);
    TreeSet<String> rcpts = new TreeSet<>();
    for (MimeMessage m : mx.getReceivedMessages())
    {
      // Only the first recipient of each message is taken; the TreeSet sorts them, which makes the
      // expected string independent of delivery order.
      rcpts.add(m.getAllRecipients()[0].toString());
    }
    return rcpts.toString();
  }
}
