/*
 * Writes result records the way the senders do, closes the time-stamped result file and runs
 * JupiterAnalyzerMainTask over it, then checks the tables it updates: send lists, schedule
 * counters, error and domain counts, hard-bounce summary and integration tables. rec fills the
 * shared Composer and hands it to SmtpLogger, and close renames the current minute's file to an
 * old time stamp so the analyzer treats it as finished. Every test builds its own environment
 * through the dir field, and q turns a query result into one string for comparison.
 */
package moon.logprocess.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import pluto.TestEnv;
import pluto.common.task.HardBounceFilterTask;
import pluto.db.ConnectionPool;
import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.schedule.Scheduler;

class JupiterAnalyzerMainTaskTest
{
  /**
   * JUnit creates a new instance for every test method, so each test gets its own temp dir and its
   * own in-memory database named after it.
   */
  Path dir = TestEnv.start();

  /** One result record as the senders write it. */
  void rec(String stype, String post, String mid, String type, String code, String step, String token)
  {
    // The composer is one shared instance, so every field a record needs is set again before each
    // put.
    Composer c = Composer.getComposerInstance();
    c.setProperty("SERVER_ID", "S1");
    c.setProperty("STYPE", stype);
    c.setProperty("T_TYPE", type);
    c.setProperty("T_CODE", code);
    c.setProperty("POST_ID", post);
    c.setProperty("M_ID", mid);
    c.setProperty("STEP", step);
    c.setProperty("T_DATE", "20250102030405");
    c.setProperty("DELAY", "10");
    c.setProperty("TOKEN_ID", token);
    c.setProperty("DOMAIN", "example.test");
    c.setProperty("LIST_TABLE", "TMS_" + stype + "_SEND_LIST_01");
    // The message contains the field delimiter; the analyzer must store it unchanged, as the
    // ERROR_MSG check shows.
    c.setProperty("ETC_LOG", "550 no|such user");
    SmtpLogger.put(c);
  }

  /** Closes the current result file by giving it an old time stamp. */
  Path close() throws Exception
  {
    // The sender writes to smtp_yyyyMMddHHmm.log for the current minute; the records must have
    // been written in the same minute as this name.
    String now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
    Path old = dir.resolve("log/smtp/smtp_200001010000.log");
    // Renaming to a 2000 time stamp makes the file look finished, and only finished files are
    // read.
    Files.move(dir.resolve("log/smtp/smtp_" + now + ".log"), old);
    return old;
  }

  /** The rows of a query, columns joined by ",", rows by " ". */
  String q(String query) throws Exception
  {
    ResultSet rs = ConnectionPool.getConnection().getConnection().createStatement().executeQuery(query);
    StringBuilder out = new StringBuilder();
    while (rs.next())
    {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        out.append(i > 1 ? "," : out.length() > 0 ? " " : "").append(rs.getString(i));
    }
    return out.toString();
  }

  @Test
  void massResultsGoToTheCampaignList() throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('P1')",
        "INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('P1',1,'u1'),('P1',2,'u2'),('P1',3,'u3'),('P1',4,'u|4')",
        "INSERT INTO TMS_INTEGRATION_CAMP VALUES ('P1','IK','FILE')",
        "INSERT INTO TMS_INTEGRATION_LIST (IF_CAMP_KEY, M_ID) VALUES ('IK','u1'),('IK','u2')");
    // Each member first gets a 54/00 record; these four records make the expected PUSH_CNT of 4.
    for (String m : new String[] { "u1", "u2", "u3", "u|4" })
      rec("CAMP", "P1", m, "54", "00", "0", m + "@example.test");
    rec("CAMP", "P1", "u1", "54", "10", "0", "u1@example.test");
    rec("CAMP", "P1", "u2", "55", "11", "0", "bad@example.test");
    rec("CAMP", "P1", "u3", "55", "12", "0", "bad@example.test");
    // u|4 fails with 70 at step 0 and then succeeds at step 1; the expected row is SUCCESS 00 and
    // error code 70 is counted with ERROR_CNT 0.
    rec("CAMP", "P1", "u|4", "55", "70", "0", "u4@example.test");
    rec("CAMP", "P1", "u|4", "54", "10", "1", "u4@example.test");
    close();

    assertTrue(Scheduler.runOnce(new JupiterAnalyzerMainTask()));

    assertEquals("1,SUCCESS,00,20250102030405 2,ERROR,11,20250102030405 3,ERROR,12,20250102030405 4,SUCCESS,00,20250102030405",
        q("SELECT ROW_ID, SEND_STATUS, ERROR_CODE, RESULT_DATE FROM TMS_CAMP_SEND_LIST_01 ORDER BY ROW_ID"));
    assertEquals("550 no|such user", q("SELECT ERROR_MSG FROM TMS_CAMP_SEND_LIST_01 WHERE ROW_ID = 2"));
    assertEquals("bad@example.test,u3,12,2", q("SELECT EMAIL, M_ID, ERROR_CODE, BOUNCE_CNT FROM TMS_HARDBOUNCE_SUMMARY"));
    assertEquals("4,2", q("SELECT PUSH_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE"));
    assertEquals("11,1 12,1 70,0", q("SELECT ERROR_CODE, ERROR_CNT FROM TMS_SCHEDULE_ERROR_CNT WHERE STYPE = 'MASS' ORDER BY 1"));
    // Code 00 has SEND_CNT 2 with DELAY 10 each, giving DELAY_SUM 20; each failure code has one
    // record and DELAY_SUM 10.
    assertEquals("00,2,20 11,1,10 12,1,10 70,1,10", q("SELECT T_CODE, SEND_CNT, DELAY_SUM FROM TMS_DOMAIN_RESULT_CNT WHERE YYYYMMDD = '20250102' ORDER BY 1"));
    // Only u1 and u2 are in the integration list of key IK, and they get the date and result code
    // of their records.
    assertEquals("u1,20250102030405,00,N u2,20250102030405,11,N",
        q("SELECT M_ID, SEND_DATE, RESULT_CODE, RES_TO_FILE FROM TMS_INTEGRATION_LIST ORDER BY M_ID"));
  }

  @Test
  void coreSenderErrorWithoutTokenIsCounted() throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('P2')",
        "INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('P2',1,'u1')");
    // Without a token the failure still counts as a push, a fail and an error of code 10.
    rec("CAMP", "P2", "u1", "54", "00", "0", null);
    rec("CAMP", "P2", "u1", "55", "10", "0", null);
    close();

    assertTrue(Scheduler.runOnce(new JupiterAnalyzerMainTask()));

    assertEquals("1,1", q("SELECT PUSH_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE"));
    assertEquals("10,1", q("SELECT ERROR_CODE, ERROR_CNT FROM TMS_SCHEDULE_ERROR_CNT"));
    // The hard-bounce filter must still load after the analysis of a failure without a token.
    assertTrue(Scheduler.runOnce(new HardBounceFilterTask()));
  }

  @Test
  void autoResultsGoToTheAutoListAndTheIntegrationLog() throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, MSG_CODE) VALUES ('A1','MC')",
        "INSERT INTO TMS_AUTO_SEND_LIST_01 (POST_ID, TMS_M_ID) VALUES ('A1','u1'),('A1','u2')",
        "INSERT INTO TMS_INTEGRATION_QUE VALUES ('AAA1^u1_1|01')");
    // M_ID_SEQ is set before the u1 records only, which matches the queue entry for u1.
    Composer.getComposerInstance().setProperty("M_ID_SEQ", "1");
    rec("AUTO", "A1", "u1", "54", "00", "0", "u1@example.test");
    rec("AUTO", "A1", "u2", "54", "00", "0", "u2@example.test");
    Composer.getComposerInstance().setProperty("M_ID_SEQ", "1");
    rec("AUTO", "A1", "u1", "54", "10", "0", "u1@example.test");
    rec("AUTO", "A1", "u2", "55", "13", "0", "u2@example.test");
    close();

    assertTrue(Scheduler.runOnce(new JupiterAnalyzerMainTask()));

    assertEquals("u1,SUCCESS,00 u2,ERROR,13", q("SELECT TMS_M_ID, SEND_STATUS, ERROR_CODE FROM TMS_AUTO_SEND_LIST_01 ORDER BY 1"));
    assertEquals("u1,20250102030405,00 u2,20250102030405,13", q("SELECT M_ID, SEND_DATE, RESULT_CODE FROM TMS_INTEGRATION_LOG ORDER BY 1"));
    assertEquals("AAA1^u1_1|01", q("SELECT REQ_UID FROM TMS_INTEGRATION_LOG WHERE M_ID = 'u1'"));
    // The queue entry is used up once its result is logged with the same REQ_UID.
    assertEquals("", q("SELECT * FROM TMS_INTEGRATION_QUE"));
    assertEquals("u2@example.test,1", q("SELECT EMAIL, BOUNCE_CNT FROM TMS_HARDBOUNCE_SUMMARY"));
    assertEquals("2,1", q("SELECT PUSH_CNT, FAIL_CNT FROM TMS_AUTO_SCHEDULE"));
  }

  @Test
  void resendResultsRunTheirStatements() throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_PERSONAL_RESEND (POST_ID, TMS_M_ID) VALUES ('R1','u1'),('R1','u2')");
    // Resend records carry no token.
    rec("RESEND", "R1", "u1", "54", "00", "0", null);
    rec("RESEND", "R1", "u1", "54", "10", "0", null);
    rec("RESEND", "R1", "u2", "55", "22", "0", null);
    close();

    assertTrue(Scheduler.runOnce(new JupiterAnalyzerMainTask()));

    assertEquals("u1,SUCCESS,00,20250102030405,20250102030405 u2,ERROR,22,null,20250102030405",
        q("SELECT TMS_M_ID, RESEND_STATUS, ERROR_CODE, SEND_DATE, RESULT_DATE FROM TMS_PERSONAL_RESEND ORDER BY 1"));
    // u1 gets two log rows with T_TYPE 54, T_CODE "--" and "00"; the order by T_CODE puts "--"
    // first.
    assertEquals("u1,--,54 u1,00,54 u2,22,55", q("SELECT TMS_M_ID, T_CODE, T_TYPE FROM TMS_PERSONAL_RESEND_LOG ORDER BY 1, 2"));
  }

  @Test
  void aFileIsReadOnceAndOnlyWhenClosed() throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('P1')");
    rec("CAMP", "P1", "u1", "54", "00", "0", "u1@example.test");

    // The file still has the current minute's name, so this run counts nothing and PUSH_CNT stays
    // 0.
    assertTrue(Scheduler.runOnce(new JupiterAnalyzerMainTask()));
    assertEquals("0", q("SELECT PUSH_CNT FROM TMS_CAMP_SCHEDULE"));

    Path file = close();
    // Of the two runs after the close, only one may count the record, leaving PUSH_CNT 1.
    assertTrue(Scheduler.runOnce(new JupiterAnalyzerMainTask()));
    assertTrue(Scheduler.runOnce(new JupiterAnalyzerMainTask()));
    assertEquals("1", q("SELECT PUSH_CNT FROM TMS_CAMP_SCHEDULE"));
    // The analyzer marks a read file by renaming it with a .done suffix, which keeps the second
    // run from reading it again.
    assertFalse(Files.exists(file));
    assertTrue(Files.exists(Path.of(file + ".done")));
  }
}
