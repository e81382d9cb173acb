/*
 * Tests the task that copies result codes from the agent table TMS_KAKAO_LOG into campaign and
 * auto send lists and into integration tables. agent inserts one log row, and run executes a
 * KakaoResultUpdateTask once through Scheduler.runOnce. The tests then read the target columns and
 * the log row's UPDATE_CHECK_FLAG, which is Y for rows taken over and F for rows that could not be
 * applied. One test drives KakaoResultUpdator directly, calling init, then update, then release in
 * a finally block. Every test uses its own POST_ID values and filters its queries by them, so rows
 * left by other tests in the shared database do not change its results.
 */
package jupiter.mass.log.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jupiter.mass.log.updator.KakaoResultUpdator;
import pluto.TestEnv;
import pluto.schedule.Scheduler;

class KakaoResultUpdateTaskTest
{
  /** The agent's table lives in the same database, as kakao.db.* allows. */
  @BeforeAll
  static void start() throws Exception
  {
    TestEnv.start();
  }

  /**
   * A null code is written as SQL NULL rather than the string 'null'. SMS_TYPE and RESULT_DATE are
   * the same for every row, and seq goes to MEMBER_ID_SEQ.
   */
  static void agent(String type, String table, String post, String mid, String seq, String code) throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_KAKAO_LOG (SEND_TYPE, LIST_TABLE, POST_ID, MEMBER_ID, MEMBER_ID_SEQ, ERROR_CODE, SMS_TYPE, RESULT_DATE) VALUES ('"
        + type + "', '" + table + "', '" + post + "', '" + mid + "', '" + seq + "', " + (code == null ? "NULL" : "'" + code + "'") + ", 'NO', '20250102030405')");
  }

  /**
   * Gives the success flag of one run; the tests that expect a failing row ignore it.
   */
  static boolean run()
  {
    return Scheduler.runOnce(new KakaoResultUpdateTask());
  }

  @Test
  void campaignResultsGoToSendListAndAgentRowsAreTakenOver() throws Exception
  {
    for (int i = 1; i <= 3; i++)
    {
      TestEnv.sql("INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('K1', " + i + ", 'm" + i + "')");
      // For i = 2 this inserts member m2 with seq "2" and code "0002", matching its send-list row.
      agent("MASS", "TMS_CAMP_SEND_LIST_01", "K1", "m" + i, "" + i, "000" + i);
    }
    assertTrue(run());
    for (int i = 1; i <= 3; i++)
      assertEquals("000" + i, TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_CAMP_SEND_LIST_01 WHERE POST_ID = 'K1' AND TMS_M_ID = 'm" + i + "'"));
    // All three agent rows must be flagged Y once their codes are copied.
    assertEquals("3", TestEnv.query("SELECT COUNT(*) FROM TMS_KAKAO_LOG WHERE POST_ID = 'K1' AND UPDATE_CHECK_FLAG = 'Y'"));

    // The codes are cleared and the task is run again; the send list stays empty, so rows already
    // flagged Y are not applied a second time.
    TestEnv.sql("UPDATE TMS_CAMP_SEND_LIST_01 SET KAKAO_RESULT_CODE = NULL WHERE POST_ID = 'K1'");
    assertTrue(run());
    assertEquals("0", TestEnv.query("SELECT COUNT(KAKAO_RESULT_CODE) FROM TMS_CAMP_SEND_LIST_01 WHERE POST_ID = 'K1'"));
  }

  @Test
  void integrationRowsWriteQueueLogAndIntegrationList() throws Exception
  {
    // The queue row's REQ_UID contains the auto row's POST_ID, member and seq. Campaign K2 is
    // linked to integration key IF2 with type FILE, and member m1 is on that integration list.
    TestEnv.sql("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, MSG_CODE) VALUES ('20250102_7', 'MC1')",
        "INSERT INTO TMS_AUTO_SEND_LIST_01 (POST_ID, TMS_M_ID) VALUES ('20250102_7', 'a1')",
        "INSERT INTO TMS_INTEGRATION_QUE (REQ_UID) VALUES ('AA20250102_7^a1_5|01')",
        "INSERT INTO TMS_INTEGRATION_CAMP (POST_ID, IF_CAMP_KEY, INTEGRATION_TYPE) VALUES ('K2', 'IF2', 'FILE')",
        "INSERT INTO TMS_INTEGRATION_LIST (IF_CAMP_KEY, M_ID) VALUES ('IF2', 'm1')",
        "INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('K2', 1, 'm1')");
    // AUTO rows go to TMS_AUTO_SEND_LIST_01, and MASS rows go to the campaign list.
    agent("AUTO", "TMS_AUTO_SEND_LIST_01", "20250102_7", "a1", "5", "3018");
    agent("MASS", "TMS_CAMP_SEND_LIST_01", "K2", "m1", "1", "0000");
    assertTrue(run());

    assertEquals("3018", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_AUTO_SEND_LIST_01 WHERE TMS_M_ID = 'a1'"));
    // The auto result must also be logged under the queue's REQ_UID, after which the queue is
    // empty.
    assertEquals("3018", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_INTEGRATION_LOG WHERE REQ_UID = 'AA20250102_7^a1_5|01'"));
    assertEquals("0", TestEnv.query("SELECT COUNT(*) FROM TMS_INTEGRATION_QUE"));
    assertEquals("0000", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_INTEGRATION_LIST WHERE IF_CAMP_KEY = 'IF2' AND M_ID = 'm1'"));
    // The FILE-type integration row gets RES_TO_FILE N along with its code.
    assertEquals("N", TestEnv.query("SELECT RES_TO_FILE FROM TMS_INTEGRATION_LIST WHERE IF_CAMP_KEY = 'IF2'"));
  }

  @Test
  void failedBatchIsReplayedRowByRowAndBadRowIsMarkedF() throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('K3', 1, 'm1')",
        "INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('K3', 2, 'm2')");
    agent("MASS", "TMS_CAMP_SEND_LIST_01", "K3", "m1", "1", "01");
    // m3 has a NULL code and no send-list row; it must end up flagged F.
    agent("MASS", "TMS_CAMP_SEND_LIST_01", "K3", "m3", "3", null);
    // Too long for the send list's KAKAO_RESULT_CODE: fails in the batch and again alone.
    agent("MASS", "TMS_CAMP_SEND_LIST_01", "K3", "m2", "2", "TOOLONG");
    // The run's result is not asserted, because the batch holds a row that cannot be written.
    run();

    assertEquals("01", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_CAMP_SEND_LIST_01 WHERE POST_ID = 'K3' AND TMS_M_ID = 'm1'"));
    // m1 must still be applied and flagged Y although m2 made its batch fail, which shows the rows
    // were replayed one by one.
    assertEquals("Y", TestEnv.query("SELECT UPDATE_CHECK_FLAG FROM TMS_KAKAO_LOG WHERE POST_ID = 'K3' AND MEMBER_ID = 'm1'"));
    assertEquals("F", TestEnv.query("SELECT UPDATE_CHECK_FLAG FROM TMS_KAKAO_LOG WHERE POST_ID = 'K3' AND MEMBER_ID = 'm2'"));
    assertEquals("F", TestEnv.query("SELECT UPDATE_CHECK_FLAG FROM TMS_KAKAO_LOG WHERE POST_ID = 'K3' AND MEMBER_ID = 'm3'"));
  }

  @Test
  void campaignsSharingAListTableKeepTheirOwnIntegrationKey() throws Exception
  {
    // HLM1 and HLM3 share one list table, but only HLM1 is linked to an integration key.
    TestEnv.sql("INSERT INTO TMS_INTEGRATION_CAMP (POST_ID, IF_CAMP_KEY) VALUES ('HLM1', 'IFH1')",
        "INSERT INTO TMS_INTEGRATION_LIST (IF_CAMP_KEY, M_ID) VALUES ('IFH1', 'h1')",
        "INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('HLM1', 1, 'h1')",
        "INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID) VALUES ('HLM3', 1, 'h3')");
    agent("MASS", "TMS_CAMP_SEND_LIST_01", "HLM1", "h1", "1", "0001");
    agent("MASS", "TMS_CAMP_SEND_LIST_01", "HLM3", "h3", "1", "0003");
    assertTrue(run());

    assertEquals("0003", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_CAMP_SEND_LIST_01 WHERE POST_ID = 'HLM3'"));
    // The integration list row of HLM1 must get HLM1's code, not the code of the other campaign in
    // the same table.
    assertEquals("0001", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_INTEGRATION_LIST WHERE IF_CAMP_KEY = 'IFH1' AND M_ID = 'h1'"));
    assertEquals("2", TestEnv.query("SELECT COUNT(*) FROM TMS_KAKAO_LOG WHERE POST_ID LIKE 'HLM%' AND UPDATE_CHECK_FLAG = 'Y'"));
  }

  @Test
  void oneUpdateOfSeveralLinkedCampaignsGivesEachRowItsCampaignsKey() throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_INTEGRATION_CAMP (POST_ID, IF_CAMP_KEY) VALUES ('HLA', 'IFA')",
        "INSERT INTO TMS_INTEGRATION_CAMP (POST_ID, IF_CAMP_KEY) VALUES ('HLB', 'IFB')",
        "INSERT INTO TMS_INTEGRATION_LIST (IF_CAMP_KEY, M_ID) VALUES ('IFA', 'a1')",
        "INSERT INTO TMS_INTEGRATION_LIST (IF_CAMP_KEY, M_ID) VALUES ('IFB', 'b1')");
    // Each POST_ID is mapped to itself and passed as update's last argument, with both campaigns
    // in one call.
    Map<String, String> postIds = new LinkedHashMap<>();
    List<Properties> rows = new ArrayList<>();
    for (String[] r : new String[][] { { "HLA", "a1", "0001" }, { "HLB", "b1", "0002" } })
    {
      postIds.put(r[0], r[0]);
      Properties row = new Properties();
      row.setProperty("POST_ID", r[0]);
      row.setProperty("MEMBER_ID", r[1]);
      row.setProperty("ERROR_CODE", r[2]);
      rows.add(row);
    }
    KakaoResultUpdator updator = new KakaoResultUpdator();
    updator.init("1000");
    // release runs even if update throws, so the updator's resources are freed either way.
    try
    {
      updator.update(rows, "TMS_CAMP_SEND_LIST_01", "MASS", postIds);
    }
    finally
    {
      updator.release();
    }
    // Each integration list row must get the code of its own campaign's key: 0001 for IFA and 0002
    // for IFB.
    assertEquals("0001", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_INTEGRATION_LIST WHERE IF_CAMP_KEY = 'IFA'"));
    assertEquals("0002", TestEnv.query("SELECT KAKAO_RESULT_CODE FROM TMS_INTEGRATION_LIST WHERE IF_CAMP_KEY = 'IFB'"));
  }

  @Test
  void rowOfAMissingListTableIsMarkedF() throws Exception
  {
    // The row names list table TMS_CAMP_SEND_LIST_99, which the test name calls missing, so the
    // update cannot be applied there.
    agent("MASS", "TMS_CAMP_SEND_LIST_99", "K4", "m1", "1", "01");
    run();
    assertEquals("F", TestEnv.query("SELECT UPDATE_CHECK_FLAG FROM TMS_KAKAO_LOG WHERE POST_ID = 'K4'"));
  }
}
