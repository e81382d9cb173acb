package pluto.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import pluto.TestEnv;

/**
 * Starts the full scheduler and checks from the root logger's events that each of the three tasks
 * runs exactly once after start and that nothing is logged at ERROR.
 */
class SchedulerTest
{
  @Test
  void startRunsEachListedTaskWithoutErrors() throws Exception
  {
    ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();
    // Attached before TestEnv.start and Scheduler.start, so events from startup are caught as
    // well.
    events.start();
    ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(events);
    TestEnv.start();
    Scheduler.start();
    String[] runs = { "run MemoryMonitorTask", "run LogDeleteTask_at_", "run DenyFilterTask_at_" };
    // Polls up to 100 times 100 ms until the three messages add up to three.
    for (int i = 0; i < 100 && logged(events.list, runs[0]) + logged(events.list, runs[1]) + logged(events.list, runs[2]) < 3; i++)
    {
      Thread.sleep(100);
    }
    // The extra half second lets a second run of any task show up before the counts are checked.
    Thread.sleep(500);
    for (String run : runs)
    {
      assertEquals(1, logged(events.list, run), run);
    }
    assertTrue(events.list.stream().noneMatch(e -> e.getLevel() == Level.ERROR), () -> events.list.toString());
  }

  private static int logged(List<ILoggingEvent> list, String start)
  {
    // Copies the list first because the scheduler threads keep appending while it is read.
    return (int) List.copyOf(list).stream().filter(e -> e.getFormattedMessage().startsWith(start)).count();
  }
}
