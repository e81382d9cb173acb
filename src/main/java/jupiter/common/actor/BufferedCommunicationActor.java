package jupiter.common.actor;

import pluto.util.recycle.BufferBin;

/**
 * A worker of an agent pool: it runs on its own thread and sends the spool bundles of its BufferBin.
 */
public interface BufferedCommunicationActor extends Runnable
{
  public void setParameter(BufferBin bin,ThreadGroup group,int name_idx,Integer inter_delay,int rset);

  public void execute();

  public void setEnd();

  public void setDomain(String domain);

  public void log(String log);
}
