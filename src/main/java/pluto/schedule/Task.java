package pluto.schedule;

import java.util.Properties;

/**
 * A unit of work that the Scheduler runs: type 0x0001 once, type 0x0002 every interval minutes.
 * One run is execute_initiate(), execute(), release_Resource() (see Scheduler.runOnce).
 */
public abstract class Task
{
  public Properties TASK_PROPERTY = null;

  short TASK_TYPE = 0x0002;
  long INTERVAL = 1L;

  private String NAME = null;
  private String TASK_ID = null;

  public Task()
  {
  }

  public Task(short type)
  {
    TASK_TYPE = type;
  }

  public Task(short type, long minutes)
  {
    TASK_TYPE = type;
    INTERVAL = minutes;
  }

  public String getName()
  {
    return NAME;
  }

  public void setName(String name)
  {
    NAME = name;
  }

  public void setTaskID(String taskID)
  {
    TASK_ID = taskID;
  }

  public void setTaskProperty(Properties prop)
  {
    TASK_PROPERTY = prop;
  }

  public abstract void execute() throws Exception;

  public abstract void execute_initiate() throws Exception;

  public abstract void execute_initiateError(Throwable thw);

  public abstract void release_Resource();
}
