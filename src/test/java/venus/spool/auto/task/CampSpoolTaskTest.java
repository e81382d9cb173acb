/*
 * Runs the campaign spool tasks end to end. Each test inserts a TMS_CAMP_SCHEDULE row naming a
 * task class and runs Scheduler.runOnce with a DbTaskLauncher. It then follows the row's
 * SPOOL_CONF XML to the spool file and parses its lines with SpoolAnalyzer. The four targets
 * seeded before each test differ only in ERROR_CODE and MKT_YN, and those fields decide which task
 * spools which target.
 */
package venus.spool.auto.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pluto.TestEnv;
import pluto.schedule.DbTaskLauncher;
import pluto.schedule.Scheduler;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * The campaign spool tasks, started by DbTaskLauncher from a TMS_CAMP_SCHEDULE row.
 */
public class CampSpoolTaskTest
{
  @BeforeEach
  void start() throws Exception
  {
    TestEnv.start();
    // a@example.test .. d@example.test; d has no marketing consent, b and c carry last results
    TestEnv.sql("INSERT INTO TMS_CAMP_SEND_LIST_01 (POST_ID, ROW_ID, TMS_M_ID, TMS_M_NAME, TMS_M_TOKEN, OS, NOTI_FLAG, TOTAL_SPOOL_LINE, MKT_YN, ERROR_CODE) VALUES "
        + "('P1', 1, 'M1', 'Kim', 'a@example.test', 'A', 'Y', 'map1', 'Y', NULL), "
        + "('P1', 2, 'M2', 'Lee', 'b@example.test', 'I', 'N', 'map2', 'Y', '70'), "
        + "('P1', 3, 'M3', 'Park', 'c@example.test', 'A', 'Y', 'map3', 'Y', '80'), "
        + "('P1', 4, 'M4', 'Choi', 'd@example.test', 'A', 'Y', 'map4', 'N', NULL)");
  }

  @Test
  void baseSpoolWritesOneLinePerTargetAndStoresSpoolConf() throws Exception
  {
    campaign("CampBaseSpoolTask", "'N', NULL");
    List<String> lines = launch("_real_one_");
    // Only a, b and c appear, in ROW_ID order; d, lacking consent, is left out.
    assertEquals(3, lines.size());
    // A line starts with the token, followed by '|'-separated fields taken from the schedule and
    // list row.
    assertTrue(lines.get(0).startsWith("a@example.test|CAMP|P1|M1|TMS_CAMP_SEND_LIST_01|0|Y|"), lines.get(0));
    assertTrue(lines.get(1).startsWith("b@example.test|"));
    assertTrue(lines.get(2).startsWith("c@example.test|"));
    SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
    analyzer.parse(lines.get(0));
    assertEquals("1", analyzer.getProperty("ROW_ID"));
    // MAPPING carries the row's TOTAL_SPOOL_LINE value.
    assertEquals("map1", analyzer.getProperty("MAPPING"));
    // The left-out target is not just skipped: its list row is flagged M.
    assertEquals("M", TestEnv.query("SELECT FILTER_FLAG FROM TMS_CAMP_SEND_LIST_01 WHERE ROW_ID = 4"));
  }

  @Test
  void retrySpoolsOnlyRetryableErrorsAtStepZero() throws Exception
  {
    campaign("CampRetrySpoolTask", "'N', NULL");
    List<String> lines = launch("_real_retry_");
    // Of the four targets only b, with ERROR_CODE 70, is retried; c with 80 and the two with no
    // code are not.
    assertEquals(1, lines.size());
    SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
    analyzer.parse(lines.get(0));
    assertEquals("b@example.test", analyzer.getTokenID());
    assertEquals("0", analyzer.getStep());
    assertTrue(analyzer.isNextSpoolValid());
  }

  @Test
  void queueRetrySpoolsAtStepOneWithoutNextSpool() throws Exception
  {
    campaign("CampQueRetrySpoolTask", "'N', NULL");
    List<String> lines = launch("_real_error_");
    // Only c, with ERROR_CODE 80, is picked here, and it is spooled at step 1 with NEXT_SPOOL N
    // rather than at step 0.
    assertEquals(1, lines.size());
    SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
    analyzer.parse(lines.get(0));
    assertEquals("c@example.test", analyzer.getTokenID());
    assertEquals("1", analyzer.getStep());
    assertEquals("N", analyzer.getProperty("NEXT_SPOOL"));
    assertFalse(analyzer.isNextSpoolValid());
  }

  @Test
  void fatigueFilterLeavesOutMemberOverItsLimit() throws Exception
  {
    // M2 already has one send today under another post, so with FATIGUE_LIMIT 1 it is over its
    // limit.
    TestEnv.sql("INSERT INTO TMS_FATIGUE_RAW (POST_ID, TMS_M_ID, SEND_DATE) VALUES ('P0', 'M2', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMdd'))");
    campaign("CampBaseSpoolTask", "'Y', 1");
    List<String> lines = launch("_real_one_");
    // a and c remain: b is dropped by fatigue and d by consent.
    assertEquals(2, lines.size());
    assertTrue(lines.get(0).startsWith("a@example.test|"));
    assertTrue(lines.get(1).startsWith("c@example.test|"));
    assertEquals("1", TestEnv.query("SELECT FATIGUE_FILTER_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P1'"));
    // Two P1 rows are added, matching the two spooled targets a and c.
    assertEquals("2", TestEnv.query("SELECT COUNT(*) FROM TMS_FATIGUE_RAW WHERE POST_ID = 'P1'"));
  }

  @Test
  void failedSpoolIsMarkedFailedAndKeepsNoSpoolConf() throws Exception
  {
    campaign("CampBaseSpoolTask", "'N', NULL");
    launch("_real_one_");
    // asked again for a retry, from a list table that does not exist
    TestEnv.sql("UPDATE TMS_CAMP_SCHEDULE SET STATE = '00', SPOOL_CONF = NULL, SPOOL_TASK_CLASS = 'venus.spool.auto.task.CampRetrySpoolTask', LIST_TABLE = 'NO_SUCH_LIST'");
    // The return value is not asserted, since this run is expected to fail.
    Scheduler.runOnce(new DbTaskLauncher());
    assertEquals("90", TestEnv.query("SELECT STATE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P1'"));
    // A failed run leaves STATE 90 and SPOOL_CONF still null, so no file list survives from the
    // failed attempt.
    assertEquals(null, TestEnv.query("SELECT SPOOL_CONF FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P1'"));
  }

  /**
   * fatigue is spliced into the SQL as raw values for FATIGUE_YN and FATIGUE_LIMIT, e.g. "'N',
   * NULL" or "'Y', 1".
   */
  private void campaign(String taskClass, String fatigue) throws Exception
  {
    TestEnv.sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, STATE, SPOOL_TASK_CLASS, FATIGUE_YN, FATIGUE_LIMIT) VALUES ('P1', '00', 'venus.spool.auto.task."
        + taskClass + "', " + fatigue + ")");
  }

  /**
   * Runs the launcher; checks the row is spooled and its SPOOL_CONF lists one file named with tag.
   */
  private List<String> launch(String tag) throws Exception
  {
    assertTrue(Scheduler.runOnce(new DbTaskLauncher()));
    assertEquals("20", TestEnv.query("SELECT STATE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P1'"));
    SpoolInfo info = SpoolInfo.XmlToSpoolInfo(TestEnv.query("SELECT SPOOL_CONF FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P1'"));
    assertEquals(1, info.getSpoolFilesInfo().size());
    // Only the first entry is read because the previous assertion allows exactly one file. Its
    // name must begin with the post id plus the tag, e.g. P1_real_one_.
    Path file = Path.of(info.getSpoolFilesInfo().get(0));
    assertTrue(file.getFileName().toString().startsWith("P1" + tag), file.toString());
    return Files.readAllLines(file, StandardCharsets.UTF_8);
  }
}
