/*
 * Accepts only file names that start with one given string and end with another, for use with
 * File.list or listFiles.
 */
package pluto.io;

import java.io.File;
import java.io.FilenameFilter;

public class HeadTailFilenameFilter implements FilenameFilter {
  protected String header = null;
  protected String footer = null;
  
  public HeadTailFilenameFilter(String start,String end) {
    header = start;
    footer = end;
  }

  public boolean accept(File dir,String name) {
    return (name.startsWith(header) && name.endsWith(footer));
  }

}
