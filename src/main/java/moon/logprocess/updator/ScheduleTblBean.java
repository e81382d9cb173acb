package moon.logprocess.updator;

import java.util.Hashtable;

/**
 * What one connection cycle counted for one POST_ID: starts (push), failures and failures by
 * error code. Counts are changes to add to the stored ones, so they may be negative.
 */
public class ScheduleTblBean
{
  public String    postId   = null;
  public String    serverId = null;

  public int       pushCnt  = 0;
  public int       failCnt  = 0;
  /** error code -> Integer */
  public Hashtable errorCnt = new Hashtable();

  public ScheduleTblBean(String postId)
  {
    this.postId = postId;
  }

  public void addPush()
  {
    pushCnt++;
  }

  public void addFailCnt()
  {
    failCnt++;
  }

  public void minusFailCnt()
  {
    failCnt--;
  }

  public void addErrorCnt(String code)
  {
    addError(code, 1);
  }

  public void minusErrorCnt(String code)
  {
    addError(code, -1);
  }

  protected void addError(String code, int diff)
  {
    Integer cnt = (Integer) errorCnt.get(code);
    errorCnt.put(code, Integer.valueOf((cnt == null ? 0 : cnt.intValue()) + diff));
  }
}
