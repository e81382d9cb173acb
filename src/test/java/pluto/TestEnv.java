package pluto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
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

  /** Runs each statement on a connection of the default pool. */
  public static void sql(String... statements) throws Exception
  {
    eMsConnection connection = ConnectionPool.getConnection();
    try (Statement stmt = connection.getConnection().createStatement())
    {
      for (String statement : statements)
      {
        stmt.executeUpdate(statement);
      }
    }
    finally
    {
      connection.recycle();
    }
  }

  /** The first column of the query's first row; an assertion error when there is no row. */
  public static String query(String query) throws Exception
  {
    eMsConnection connection = ConnectionPool.getConnection();
    try (Statement stmt = connection.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(query))
    {
      if (!rs.next())
      {
        throw new AssertionError("no row: " + query);
      }
      return rs.getString(1);
    }
    finally
    {
      connection.recycle();
    }
  }

  /** The address encrypted as stored addresses are (member.info.encrypt.key). */
  public static String enc(String address) throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(eMsSystem.getProperty("member.info.encrypt.key").getBytes(StandardCharsets.UTF_8), "AES"));
    return Base64.getEncoder().encodeToString(cipher.doFinal(address.getBytes(StandardCharsets.UTF_8)));
  }

  /** Result records "T_TYPE/T_CODE ETC_LOG" of a member under dir, once the log holds count of them. */
  public static List<String> records(Path dir, String member, int count) throws Exception
  {
    List<String> found = new ArrayList<>();
    for (int i = 0; i < 200 && (i == 0 || found.size() < count); i++)
    {
      Thread.sleep(100);
      found.clear();
      for (String line : lines(dir))
      {
        String[] f = line.split("\\|", -1);
        if (f[5].equals(member))
        {
          found.add(f[2] + "/" + f[3] + " " + f[18]);
        }
      }
    }
    return found;
  }

  /** Every result record line under dir, none while no record has been written. */
  public static List<String> lines(Path dir) throws Exception
  {
    List<String> lines = new ArrayList<>();
    try (Stream<Path> files = Files.list(dir.resolve("log/smtp")))
    {
      for (Path file : files.toList())
      {
        lines.addAll(Files.readAllLines(file));
      }
    }
    catch (NoSuchFileException e)
    {
    }
    return lines;
  }
}
