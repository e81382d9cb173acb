package pluto.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import pluto.TestEnv;
import pluto.util.Cal;

class FileElementTest
{
  private final static String BODY = "h\u00e9llo = world\n";
  /**
   * Base64 of the UTF-8 bytes, the expected result of getFileBody(1).
   */
  private final static String B64 = Base64.getEncoder().encodeToString(BODY.getBytes(StandardCharsets.UTF_8));
  private final static String QP = "h=C3=A9llo=20=3D=20world\r\n";
  /**
   * Expected getFileBody(2) and getFileBody(3) results, given as literals.
   */
  private final static String UU = "begin 644 noname\r\n" + "/:,.I;&QO(#T@=V]R;&0*\r\n" + "`\r\nend\r\n";

  private static void assertBodies(FileElement element) throws Exception
  {
    assertEquals(BODY, element.getFileBody());
    assertEquals(B64, element.getFileBody(1));
    assertEquals(QP, element.getFileBody(2));
    assertEquals(UU, element.getFileBody(3));
  }

  @Test
  void readsLocalFileAndHttpBodiesAndStoresFiles() throws Exception
  {
    Path dir = TestEnv.start();
    Path file = dir.resolve("body.txt");
    Files.write(file, BODY.getBytes(StandardCharsets.UTF_8));

    assertBodies(FileElement.getFileElement(file.toString()));
    assertBodies(FileElement.getFileElement("file://" + file));

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Serves the body only at /files/body.txt and answers 404 with no body for any other path.
    server.createContext("/", exchange -> {
      byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
      boolean found = exchange.getRequestURI().getPath().equals("/files/body.txt");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found)
      {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    try
    {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
      assertBodies(FileElement.getFileElement(base + "body.txt"));
      assertEquals(BODY, FileElement.getFileBody(base + "body.txt"));
      // A 404 must surface as an IOException, not as an empty body.
      assertThrows(IOException.class, () -> FileElement.getFileBody(base + "missing.txt"));
    } finally
    {
      server.stop(0);
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FileElement.putFileBodyToStream(file.toString(), out);
    assertEquals(BODY, out.toString(StandardCharsets.UTF_8));

    String day = Cal.getDayDate();
    // Creates the day's directory if needed and returns dir/yyyy/MM/dd for a yyyyMMdd day.
    String sub = FileElement.CheckSubDirectory(dir.toString(), day);
    assertEquals(dir + "/" + day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6), sub);
    assertTrue(Files.isDirectory(Path.of(sub)));

    String stored = FileElement.StoreTmpInfoFile(dir.toString(), BODY, "info.xml");
    // Stored in today's subdirectory under the given name.
    assertEquals(sub + "/info.xml", stored);
    assertEquals(BODY, Files.readString(Path.of(stored)));

    FileElement.toFile(dir + "/copy.txt", BODY);
    assertEquals(BODY, Files.readString(dir.resolve("copy.txt")));
  }
}
