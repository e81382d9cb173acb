package venus.spool.common.basic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import pluto.config.eMsSystem;

/**
 * Keeps spool lines that a send run could not hand on: each is appended to requeue.spool under
 * the spool.temp.save.dir setting, for a later run.
 */
public class SpoolingManager
{
  public static synchronized void registSpool(String spool) throws Exception
  {
    File file = new File(eMsSystem.getProperty("spool.temp.save.dir"), "requeue.spool");
    file.getParentFile().mkdirs();
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
    {
      out.write(spool);
      out.write("\n");
    }
  }
}
