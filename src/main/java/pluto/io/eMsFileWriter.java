/*
 * Opens a file for character output in the charset set by eMsLocale.load, creating its parent
 * directories first; append false truncates an existing file.
 */
package pluto.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import pluto.lang.eMsLocale;

/**
 * PrintWriter on a file in the file.system.charset; missing parent directories are created.
 * println flushes.
 */
public class eMsFileWriter extends PrintWriter {
  public eMsFileWriter(String fileName) throws IOException {
    this(fileName, false);
  }

  public eMsFileWriter(String fileName, boolean append) throws IOException {
    super(new OutputStreamWriter(open(fileName, append), eMsLocale.FILE_SYSTEM_IN_CHAR_SET), true);
  }

  private static FileOutputStream open(String fileName, boolean append) throws IOException {
    // getAbsoluteFile gives a bare name such as "out.log" the working directory as parent, so
    // getParentFile is not null for it.
    File parent = new File(fileName).getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    return new FileOutputStream(fileName, append);
  }
}
