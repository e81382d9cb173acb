/*
 * Checks that SmtpLogger and ErrorSpoolLogger write through time-stamped channel files under the
 * temp dir, and that a channel starts a new file when its time stamp changes. An SMTP record is
 * written and split back into fields with DelimConvertor, an error line is read from its dated
 * subdirectory, and the SmtpLogger channel is then switched to a per-second time stamp to force a
 * roll-over.
 */
package pluto.common.log;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import pluto.TestEnv;
import pluto.log.Composer;
import pluto.log.ErrorSpoolLogger;
import pluto.log.LogChannel;
import pluto.log.SmtpLogger;
import pluto.util.convert.DelimConvertor;

class TimeStampLogChannelTest
{
  private static String now(String pattern)
  {
    return new SimpleDateFormat(pattern).format(new Date());
  }

  @Test
  void writesLoggersToTimeStampedFilesAndRollsOver() throws Exception
  {
    Path dir = TestEnv.start();

    Composer composer = Composer.getComposerInstance();
    composer.setProperty("SERVER_ID", "S1");
    composer.setProperty("T_TYPE", "55");
    composer.setProperty("M_ID", "m|1");
    composer.setProperty("ETC_LOG", "550 no\r\nsuch user");
    // Taken just before the put, since the file name carries the minute of the write.
    String minute = now("yyyyMMddHHmm");
    SmtpLogger.put(composer);
    // put empties the composer after writing it.
    assertNull(composer.getProperty("SERVER_ID"));

    List<String> lines = Files.readAllLines(dir.resolve("log/smtp/smtp_" + minute + ".log"));
    assertEquals(1, lines.size());
    String[] fields = lines.get(0).split("\\" + DelimConvertor.DELIM, -1);
    // Values containing "|" or CRLF are encoded, so the record stays one line with exactly 21
    // fields and decodes back to the original values.
    assertEquals(21, fields.length);
    assertEquals("S1", fields[0]);
    assertEquals("55", fields[2]);
    assertEquals("m|1", DelimConvertor.decode(fields[5]));
    assertEquals("550 no\r\nsuch user", DelimConvertor.decode(fields[18]));

    String hour = now("yyyyMMddHH");
    ErrorSpoolLogger.put("a@example.test|x => bad");
    // The error file lives under yyyy/MM/dd subdirectories and is named after the hour.
    Path error = dir.resolve("log/error/" + hour.substring(0, 4) + "/" + hour.substring(4, 6) + "/" + hour.substring(6, 8) + "/error_" + hour + ".log");
    assertTrue(Files.readString(error).endsWith("\ta@example.test|x => bad\n"));

    // with a TIMESTAMP by the second, a write after the second changed goes to a new file
    TimeStampLogChannel channel = (TimeStampLogChannel) LogChannel.getChannel("SmtpLogger");
    channel.TIME_STAMP_INSTANCE = new SimpleDateFormat("yyyyMMddHHmmss");
    // Zero makes the channel check its time stamp on the next write instead of waiting for its
    // scheduled check time.
    channel.NEXT_CHECK_TIME = 0;
    channel.write("one");
    // Over a second, so the per-second time stamp is sure to differ for the second write.
    Thread.sleep(1100);
    channel.NEXT_CHECK_TIME = 0;
    channel.write("two");
    try (Stream<Path> files = Files.list(dir.resolve("log/smtp")))
    {
      // Fourteen digits pick out the per-second files, not the per-minute file from above, and
      // sorting by name puts them in write order.
      assertEquals(List.of(List.of("one"), List.of("two")), files.filter(f -> f.getFileName().toString().matches("smtp_\\d{14}\\.log")).sorted()
          .map(f -> assertDoesNotThrow(() -> Files.readAllLines(f))).collect(Collectors.toList()));
    }
  }
}
