/*
 * Tests delivery with a GreenMail server as MX, and holds the shared helpers that ScriptedMxTest
 * also imports statically. start writes a pool XML file and starts the program through TestEnv
 * with the SMTP port. It then writes campaign P1's body and content XML and registers that content
 * with ContentInfoManager. regist turns each address into a spool line, hands it to the pool
 * chosen for its domain, and flushes all pools, after which the tests read records through
 * TestEnv. setUp configures a default single-recipient pool, an other.test pool whose time window
 * spans the current time, and a paused.test pool whose window starts five minutes ahead.
 */
package jupiter.common.pool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import pluto.TestEnv;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.util.convert.TrackingInfoConvertor;

/**
 * Delivery through the pools to GreenMail as the MX of the test domains (dnsmasq on 127.0.0.1:5300).
 */
public class SmtpDeliveryTest
{
  static GreenMail mx;
  static Path dir;

  /** Starts the program with these pool elements, the MX port and the content of campaign P1. */
  static Path start(String pools, int port) throws Exception
  {
    Path xml = Files.createTempFile("pool", ".xml");
    Files.writeString(xml, "<pools>" + pools + "</pools>");
    Path dir = TestEnv.start("pool.config.file=" + xml, "smtp.port=" + port);
    // The Korean text checks that the charset is kept, and the line starting with "." checks that
    // it arrives unchanged, which singleRcptActorDeliversEachSpool asserts.
    Files.writeString(dir.resolve("body.html"), "<p>안녕하세요 본문</p>\n.line\n");
    Files.writeString(dir.resolve("content.xml"), "<content><POST_ID>P1</POST_ID><SENDER_NAME>보내는이</SENDER_NAME>"
        + "<SENDER_EMAIL>sender@example.test</SENDER_EMAIL><SUBJECT>캠페인 제목입니다 long subject text</SUBJECT><CHARSET>UTF-8</CHARSET>"
        + "<ENCODING>8bit</ENCODING><BODY>" + dir.resolve("body.html") + "</BODY></content>");
    ContentInfoManager.putContentInfo(ContentInfo.XmlToContentInfo(dir.resolve("content.xml").toString()), false);
    return dir;
  }

  /**
   * Builds one pool element. For example, pool("open", "TimeSectionLimitAgentPool", "Single",
   * "other.test", inner) gives class jupiter.common.pool.TimeSectionLimitAgentPool, actor
   * jupiter.mass.actor.FixedDomainSingleRcptBufferedCommunicationActor, count 1 and a domain
   * element. A null domain gives default='Y' with no domain.
   */
  static String pool(String name, String cls, String actor, String domain, String inner)
  {
    return "<pool name='" + name + "' class='jupiter.common.pool." + cls + "' actor='jupiter.mass.actor.FixedDomain" + actor
        + "RcptBufferedCommunicationActor' count='1'" + (domain == null ? " default='Y'>" : "><domain>" + domain + "</domain>") + inner + "</pool>";
  }

  /**
   * Binds port 0 only to learn a free number, then closes the socket so GreenMail can bind that
   * port.
   */
  static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  static String spool(String address)
  {
    return address + "|CAMP|P1|" + address.substring(0, address.indexOf('@')) + "|TMS_CAMP_SEND_LIST_01|0|N||R1|||name|";
  }

  /**
   * Every address is queued before the single flushAll, so addresses of one domain reach their
   * pool together and can be bundled.
   */
  static void regist(String... addresses) throws Exception
  {
    for (String address : addresses)
    {
      String domain = address.substring(address.indexOf('@') + 1);
      BufferedAgentPool.getAgentPool(domain).registSpool(domain, spool(address));
    }
    BufferedAgentPool.flushAll();
  }

  /**
   * Gives the hour and minute as one number without padding, for example 09:05 plus 0 minutes
   * gives "905".
   */
  static String hhmm(int minutes)
  {
    LocalTime t = LocalTime.now().plusMinutes(minutes);
    return String.valueOf(t.getHour() * 100 + t.getMinute());
  }

  @BeforeAll
  static void setUp() throws Exception
  {
    int port = freePort();
    mx = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    mx.start();
    // The "open" window runs from five minutes ago to five minutes ahead and contains now; the
    // "closed" window begins five minutes ahead and does not.
    dir = start(pool("single", "FixedDomainBufferedAgentPool", "Single", null, "")
        + pool("open", "TimeSectionLimitAgentPool", "Single", "other.test", "<time-limit start='" + hhmm(-5) + "' end='" + hhmm(5) + "'/>")
        + pool("closed", "TimeSectionLimitAgentPool", "Single", "paused.test", "<time-limit start='" + hhmm(5) + "' end='" + hhmm(10) + "'/>"), port);
  }

  @Test
  void singleRcptActorDeliversEachSpool() throws Exception
  {
    regist("a@example.test", "b@example.test", "c@example.test");
    // Waits up to 20 s for all three messages, since delivery runs on the pool's own threads.
    assertTrue(mx.waitForIncomingEmail(20000, 3));
    for (String member : new String[] { "a", "b", "c" })
    {
      MimeMessage m = mx.getReceivedMessagesForDomain(member + "@example.test")[0];
      InternetAddress from = (InternetAddress) m.getFrom()[0];
      assertEquals("보내는이 sender@example.test", from.getPersonal() + " " + from.getAddress());
      assertEquals(member + "@example.test", m.getAllRecipients()[0].toString());
      assertEquals("캠페인 제목입니다 long subject text", m.getSubject());
      // The stored body has CRLF line ends, so the "\n" written by start reads back as "\r\n";
      // trim drops the final line break.
      assertEquals("<p>안녕하세요 본문</p>\r\n.line", ((String) m.getContent()).trim());
      // Each tracking header must hold the TrackingInfoConvertor encoding of its spool field
      // inside angle brackets.
      assertEquals("<" + TrackingInfoConvertor.enc_MAIL_ID("P1") + "> <" + TrackingInfoConvertor.enc_MEMBER_ID(member) + "> <"
          + TrackingInfoConvertor.enc_SEND_TYPE("CAMP") + "> <" + TrackingInfoConvertor.enc_LIST_TABLE("TMS_CAMP_SEND_LIST_01") + ">",
          m.getHeader("X-MAIL_ID")[0] + " " + m.getHeader("X-MEMBER_ID")[0] + " " + m.getHeader("X-SEND_TYPE")[0] + " " + m.getHeader("X-LIST_TABLE")[0]);
      List<String> records = TestEnv.records(dir, member, 2);
      assertEquals("54/00", records.get(0).substring(0, 5));
      assertEquals("54/10", records.get(1).substring(0, 5));
    }
  }

  @Test
  void timeSectionLimitPoolSendsOnlyInsideItsWindow() throws Exception
  {
    regist("in@other.test", "out@paused.test");
    // records waits for two records of "in" before GreenMail is checked, so delivery has finished
    // by then.
    assertEquals(2, TestEnv.records(dir, "in", 2).size());
    assertEquals(1, mx.getReceivedMessagesForDomain("in@other.test").length);
    // The member outside its pool's window gets both records with the OUT OF TIME LIMIT text, and
    // nothing of it reaches the MX.
    assertEquals(List.of("54/00 550 OUT OF TIME LIMIT", "55/30 550 OUT OF TIME LIMIT"), TestEnv.records(dir, "out", 2));
    assertEquals(0, mx.getReceivedMessagesForDomain("out@paused.test").length);
  }

  @Test
  void unknownNameIsNotKnownAndADomainWithoutMxIsItsOwnHost() throws Exception
  {
    // isInvalidDomain gives NameNotKnownException for a name the resolver does not know.
    assertTrue(LookupCacheManager.isInvalidDomain("unknown.test") instanceof NameNotKnownException);
    // A name with no MX record gives its own address as the single mail host.
    assertArrayEquals(new String[] { "127.0.0.1" }, LookupCacheManager.getMXRecords("nomx.test"));
  }
}
