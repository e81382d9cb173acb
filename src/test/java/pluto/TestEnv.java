package pluto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import pluto.schedule.Scheduler;

/**
 * Starts the program (Scheduler.setup) for a test from the shipped settings, with its paths under
 * a fresh temp dir and a fresh in-memory database.
 */
public class TestEnv
{
  /**
   * keyValues are "key=value" overrides. Values starting with data/ are moved into the returned
   * temp dir.
   */
  public static Path start(String... keyValues)
  {
    try
    {
      Properties settings = new Properties();
      try (InputStream in = new FileInputStream("conf/ems.properties"))
      {
        settings.load(in);
      }
      for (String keyValue : keyValues)
      {
        int idx = keyValue.indexOf('=');
        settings.setProperty(keyValue.substring(0, idx), keyValue.substring(idx + 1));
      }
      Path dir = Files.createTempDirectory("ems");
      for (String key : settings.stringPropertyNames())
      {
        if (settings.getProperty(key).startsWith("data/"))
        {
          settings.setProperty(key, dir.resolve(settings.getProperty(key).substring(5)).toString());
        }
      }
      settings.setProperty("db.url", "jdbc:h2:mem:" + dir.getFileName() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'conf/schema.sql'");
      settings.setProperty("kakao.db.url", settings.getProperty("db.url"));
      Scheduler.setup(settings);
      return dir;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
