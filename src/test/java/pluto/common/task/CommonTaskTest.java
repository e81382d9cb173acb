/*
 * Runs the common maintenance tasks once each through Scheduler.runOnce against a fresh
 * environment: the memory monitor's log line, loading and failed reloading of the encrypted deny
 * list, and log deletion gated by the daemon row's IS_AUTO and CYCLE_TIME. The helpers make sized,
 * back-dated files, pick a minute of the day that will not roll over during a run, and read the
 * daemon row as Properties.
 */
package pluto.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import pluto.TestEnv;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.schedule.Scheduler;

class CommonTaskTest
{
  @Test
  void memoryMonitorLogsTotalAndFreeHeapAtDebug()
  {
    TestEnv.start();
    ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();
    events.start();
    ((Logger) LoggerFactory.getLogger(MemoryMonitorTask.class)).addAppender(events);
    assertTrue(Scheduler.runOnce(new MemoryMonitorTask()));
    // The first event on this logger must be the debug line: two integers separated by a tab.
    assertEquals(Level.DEBUG, events.list.get(0).getLevel());
    assertTrue(events.list.get(0).getFormattedMessage().matches("\\d+\t\\d+"));
  }

  @Test
  void denyFilterLoadsTheEncryptedDenyList() throws Exception
  {
    TestEnv.start();
    // Stored encrypted, while checkDenyEmail is given the plain address.
    TestEnv.sql("INSERT INTO TMS_DENY_LIST (DENY_EMAIL) VALUES ('" + TestEnv.enc("deny@example.test") + "')");
    assertTrue(Scheduler.runOnce(new DenyFilterTask()));
    assertTrue(DenyFilterTask.checkDenyEmail("deny@example.test"));
    assertFalse(DenyFilterTask.checkDenyEmail("other@example.test"));
    // a row that does not decrypt fails the reload, which keeps the list loaded before
    TestEnv.sql("DELETE FROM TMS_DENY_LIST", "INSERT INTO TMS_DENY_LIST (DENY_EMAIL) VALUES ('plain@example.test')",
        "INSERT INTO TMS_DENY_LIST (DENY_EMAIL) VALUES ('" + TestEnv.enc("deny@example.test") + "')");
    // The result is not asserted, since the reload is expected to fail.
    Scheduler.runOnce(new DenyFilterTask());
    assertTrue(DenyFilterTask.checkDenyEmail("deny@example.test"));
    // execute and release_Resource both recycle the task's connection: the pool must hold it once
    assertNotSame(ConnectionPool.getConnection().getConnection(), ConnectionPool.getConnection().getConnection());
  }

  @Test
  void logDeleteFreesOldFilesOnlyAtTheConfiguredMinute() throws Exception
  {
    Path dir = TestEnv.start();
    assertEquals("ems-sender", daemonRow().getProperty("DAEMON_NAME"));
    // 40 days in milliseconds is 3,456,000,000, more than an int holds, hence the long literal.
    long old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
    Path dated = file(dir.resolve("log/smtp/20200101/a.log"), 10, old);
    Path smtpOld = file(dir.resolve("log/smtp/b.log"), 20, old);
    Path smtpNew = file(dir.resolve("log/smtp/c.log"), 40, System.currentTimeMillis());
    Path errorOld = file(dir.resolve("log/error/d.log"), 80, old);

    int minute = minuteNow();
    // With IS_AUTO N at the current minute, and then IS_AUTO Y at another minute, the task must
    // delete nothing.
    TestEnv.sql("UPDATE TMS_SYSTEM_DAEMON_INFO SET IS_AUTO = 'N', CYCLE_TIME = " + minute);
    assertTrue(Scheduler.runOnce(new LogDeleteTask()));
    // Modulo 1440 keeps the minute within the day; 1439 + 2 becomes 1.
    TestEnv.sql("UPDATE TMS_SYSTEM_DAEMON_INFO SET IS_AUTO = 'Y', CYCLE_TIME = " + (minute + 2) % 1440);
    assertTrue(Scheduler.runOnce(new LogDeleteTask()));
    assertTrue(Files.exists(dated) && Files.exists(smtpOld) && Files.exists(errorOld));

    TestEnv.sql("UPDATE TMS_SYSTEM_DAEMON_INFO SET CYCLE_TIME = " + minuteNow());
    assertTrue(Scheduler.runOnce(new LogDeleteTask()));
    // Old files and the emptied dated directory are removed, while the recent smtp file stays.
    assertFalse(Files.exists(dated.getParent()) || Files.exists(smtpOld) || Files.exists(errorOld));
    assertTrue(Files.exists(smtpNew));
    Properties row = daemonRow();
    // Freed bytes: 10 + 20 smtp, 80 error, 110 in total; the new 40-byte file is not counted.
    assertEquals("30", row.getProperty("SMTP_LOG_DATA"));
    assertEquals("80", row.getProperty("ERROR_LOG_DATA"));
    assertEquals("110", row.getProperty("TOTAL_DATA"));
  }

  /**
   * Minutes since midnight, not within the last seconds of a minute.
   */
  private static int minuteNow() throws Exception
  {
    // After second 55 it waits five seconds, so the minute returned is still current when the task
    // compares it with CYCLE_TIME; 13:05 gives 785.
    if (LocalTime.now().getSecond() > 55)
    {
      Thread.sleep(5000);
    }
    return LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
  }

  private static Path file(Path path, int size, long modified) throws Exception
  {
    Files.createDirectories(path.getParent());
    // Writes size zero bytes, so the file's length is exactly size, then back-dates its
    // modification time.
    Files.write(path, new byte[size]);
    path.toFile().setLastModified(modified);
    return path;
  }

  private static Properties daemonRow() throws Exception
  {
    eMsConnection connection = ConnectionPool.getConnection();
    eMsResultSet row = connection.createStatement().executeQuery("SELECT * FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID = '01' AND DAEMON_ID = '01'");
    Properties prop = new Properties();
    // Without a matching row the Properties stay empty.
    if (row.next())
    {
      row.putToMap(prop, true);
    }
    connection.recycle();
    return prop;
  }
}
