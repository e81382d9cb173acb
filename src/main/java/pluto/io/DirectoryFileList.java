package pluto.io;

import java.io.File;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 하위 디렉토리 탐색 하면서 List에 추가
 *
 */
public class DirectoryFileList extends LinkedList {
  private static final Logger log = LoggerFactory.getLogger(DirectoryFileList.class);

  protected String BASE_DIRECTORY = null;
  protected String SUFFIX         = null;

  /**
   * Fills the list at construction with every file under base, recursing into subdirectories. suffix
   * is a file name filter, and null keeps every file. Directories themselves are never added.
   */
  public DirectoryFileList(String base,String suffix) throws Exception {
    BASE_DIRECTORY = base;
    SUFFIX = suffix;
    search(new File(BASE_DIRECTORY));
  }

  protected void search(File __ROOT_DIRECTORY__) throws Exception {
    if (log.isDebugEnabled())
      log.debug(__ROOT_DIRECTORY__.getName() + " Seach Start... ");
    // A base named "." or ".." gives an empty list.
    if (   (!__ROOT_DIRECTORY__.getName().equals(".") )
            && (!__ROOT_DIRECTORY__.getName().equals("..")))     {
      File[] __SUB_FILE_LIST__ = __ROOT_DIRECTORY__.listFiles();
      // null for a missing, unreadable or not a directory path: nothing to list there
      if (__SUB_FILE_LIST__ == null) return;
      for(int i=0;i<__SUB_FILE_LIST__.length;i++) {
        if (__SUB_FILE_LIST__[i].isDirectory())
          search(__SUB_FILE_LIST__[i]);
        else if (   (SUFFIX == null) 
                 || (__SUB_FILE_LIST__[i].getName().endsWith(SUFFIX))) 
          super.addLast(__SUB_FILE_LIST__[i]);
      }
    } else {
      if (log.isDebugEnabled())
        log.debug(__ROOT_DIRECTORY__.getName() + " is root directory so skip ");
    }
  }
}
