package mercury.contents.common.basic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the loaded campaign contents by POST_ID for the actors.
 */
public class ContentInfoManager
{
  private static Map<String,ContentInfo> CONTENT_MAP = new ConcurrentHashMap<String,ContentInfo>();

  /**
   * Registers the content under its POST_ID, replacing one loaded before. The flag is not used.
   */
  public static void putContentInfo(ContentInfo info, boolean flag)
  {
    CONTENT_MAP.put(info.getPostID(), info);
  }

  /**
   * @return the content of the campaign, or null when none is loaded
   */
  public static ContentInfo getContentInfo(String postId)
  {
    return(CONTENT_MAP.get(postId));
  }
}
