/*
 * Checks that DirectoryFileList counts files with a suffix through subdirectories, that
 * HeadTailFilenameFilter needs both prefix and suffix, and that a missing directory gives an empty
 * list.
 */
package pluto.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryFileListTest
{
  @Test
  void listsFilesBySuffixAndFilter(@TempDir Path dir) throws Exception
  {
    Files.createDirectories(dir.resolve("2024/01"));
    for (String name : new String[] { "smtp_1.log", "2024/01/smtp_2.log", "2024/01/error_3.log", "smtp_4.tmp" })
    {
      Files.writeString(dir.resolve(name), "x");
    }
    DirectoryFileList list = new DirectoryFileList(dir.toString(), ".log");
    // smtp_1.log, smtp_2.log and error_3.log from the nested directory count; smtp_4.tmp does not.
    assertEquals(3, list.size());

    File[] filtered = dir.resolve("2024/01").toFile().listFiles(new HeadTailFilenameFilter("smtp_", ".log"));
    assertEquals(List.of(dir.resolve("2024/01/smtp_2.log").toFile()), List.of(filtered));

    assertEquals(0, new DirectoryFileList(dir.resolve("missing").toString(), ".log").size());
  }
}
