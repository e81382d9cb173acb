package pluto.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class LocalFileElement extends FileElement {
  private File targetFile = null;

  protected LocalFileElement() throws Exception {
  }

  public void parse(String url) throws Exception {
    super.parse(url);
    if (url.startsWith("file://"))
      targetFile = new File(url.substring(7));
    else
      targetFile = new File(url);
  }

  protected LocalFileElement(File file) throws Exception {
    // Parsing the absolute path sets Name and Extension, while the File is kept as given.
    super.parse(file.getAbsolutePath());
    targetFile = file;
  }

  public InputStream getStream() throws Exception {
    return new FileInputStream(targetFile);
  }
}
