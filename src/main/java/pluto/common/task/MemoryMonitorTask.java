/*
 * Logs the JVM's total and free heap bytes, separated by a tab, at debug level on each scheduled
 * run, e.g. "268435456\t104857600". It holds no resources, so its initiate and release hooks are
 * empty.
 */
package pluto.common.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.Task;

public class MemoryMonitorTask extends Task
{
  private final static Logger log = LoggerFactory.getLogger(MemoryMonitorTask.class);

  protected Runtime __RUNTIME__ = Runtime.getRuntime();

  public MemoryMonitorTask()
  {
    super((short) 0x0002, 0x0001L);

    setName("MemoryMonitorTask");
    setTaskID("MemoryMonitorTask");
  }

  /**
   * 전체 메모리와 여유 메모리를 로그로 남긴다.
   */
  public void execute() throws Exception
  {
	log.debug(String.valueOf(__RUNTIME__.totalMemory()).concat("\t").concat(String.valueOf(__RUNTIME__.freeMemory())));
  }

  public void execute_initiate() throws Exception
  {
  }

  public void execute_initiateError(Throwable thw)
  {
    log.error(getName(), thw);
  }

  public void release_Resource()
  {
  }
}
