package venus.spool.common.popper;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads the lines of a run's spool files, one file after the other.
 */
public class Popper
{
  protected Properties TASK_PROPERTY = null;
  protected String SPOOL_DIRECTORY = null;
  protected Iterator FILES = null;
  protected BufferedReader READER = null;

  public static Popper getInstance() throws Exception
  {
    return new Popper();
  }

  public void setTaskProp(Properties prop)
  {
    TASK_PROPERTY = prop;
  }

  /**
   * A relative file name is taken under dir; a null dir leaves the names as they are.
   */
  public void init(String dir, List files) throws Exception
  {
    SPOOL_DIRECTORY = dir;
    FILES = files.iterator();
  }

  /**
   * The next line of the spool files, or null after the last one.
   */
  public Object next() throws Exception
  {
    while (true)
    {
      if (READER == null)
      {
        if (!FILES.hasNext())
        {
          return null;
        }
        File file = new File(FILES.next().toString());
        if (SPOOL_DIRECTORY != null && !file.isAbsolute())
        {
          file = new File(SPOOL_DIRECTORY, file.getPath());
        }
        READER = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
      }
      String line = READER.readLine();
      if (line != null)
      {
        return line;
      }
      READER.close();
      READER = null;
    }
  }
}
