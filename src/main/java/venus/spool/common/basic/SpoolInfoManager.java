package venus.spool.common.basic;

import java.util.HashMap;
import java.util.Map;

/**
 * The latest SpoolInfo of each campaign (POST_ID) in this process.
 */
public class SpoolInfoManager
{
  private final static Map<String, SpoolInfo> SPOOL_INFOS = new HashMap<String, SpoolInfo>();

  /**
   * Registers info under its POST_ID; with save, first writes its XML file.
   */
  public static void putSpoolInfo(SpoolInfo info, boolean save) throws Exception
  {
    if (save)
    {
      info.save();
    }
    synchronized (SPOOL_INFOS)
    {
      SPOOL_INFOS.put(info.getPostID(), info);
    }
  }

  public static SpoolInfo getSpoolInfo(String postId)
  {
    synchronized (SPOOL_INFOS)
    {
      return SPOOL_INFOS.get(postId);
    }
  }
}
