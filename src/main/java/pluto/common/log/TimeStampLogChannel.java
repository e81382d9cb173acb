/*
 * Writes log lines to a file whose name holds the current time in the configured TIMESTAMP
 * pattern, and starts a new file when that formatted stamp changes. setRule must run first,
 * because it builds the formatter and reads the directory and name parts from the logger element.
 * Each write then calls setTargetFile, which at most once a minute compares the new stamp with
 * CURRENT_DATE and reopens WRITER_INSTANCE when they differ. write is synchronized, so within one
 * instance writes and the rotation they trigger never interleave.
 */
package pluto.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.log.LogChannel;
import pluto.util.Cal;
import pluto.util.xml.XMLUtil;

public class TimeStampLogChannel extends LogChannel
{
  private final static Logger log = LoggerFactory.getLogger(TimeStampLogChannel.class);

  /**
   * Reused for every stamp check by resetting its time, instead of creating a new Date for each
   * check.
   */
  protected Date							  DATE_INSTANCE							= new Date();

  protected String							  BASE_DIRECTORY						= null;
  protected String							  FILE_NAME_PREFIX						= null;
  protected String							  FILE_NAME_SURFIX						= null;
  protected String							  TIME_STAMP							= null;

  protected SimpleDateFormat				  TIME_STAMP_INSTANCE					= null;

  /**
   * Stamp of the open file; setTargetFile skips reopening while the newly formatted stamp equals
   * it.
   */
  protected String							  CURRENT_DATE							= "^^";
  protected eMsFileWriter					  WRITER_INSTANCE						= null;
  protected String							  CURRENT_FILENAME						= "^^";
  protected boolean							  CREATE_SUB_DIR						= false;
  protected boolean							  SYS_ECHO_FLAG							= false;
  protected boolean							  THREAD_ECHO_FLAG						= false;
  protected boolean							  TIME_ECHO_FLAG						= false;

  /**
   * Epoch millis before which setTargetFile returns at once, so a stamp change is noticed up to a
   * minute late.
   */
  protected long							  NEXT_CHECK_TIME						= 0;

  public TimeStampLogChannel()
  {
	  super();
	  NEXT_CHECK_TIME = System.currentTimeMillis() - 86400000; // 첫 write 시 바로 검사하도록 과거 시간으로 설정
  }

  protected void setRule(Object info) throws Exception
  {
	  Element LOGGER_ELEMENT = (Element) info;
	  // Each flag is true only when the attribute reads exactly "true"; any other text turns it
	  // off.
	  SYS_ECHO_FLAG = (XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "SYS-ECHO", "value").equals("true")) ? true : false;
	  THREAD_ECHO_FLAG = (XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "THREAD-ECHO", "value").equals("true")) ? true : false;
	  TIME_ECHO_FLAG = (XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "TIME-ECHO", "value").equals("true")) ? true : false;
	  BASE_DIRECTORY = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "DIRECTORY", "value");
	  CREATE_SUB_DIR = (XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "DIRECTORY", "subdir").equals("true")) ? true : false;
	  FILE_NAME_PREFIX = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "PREFIX", "value");
	  FILE_NAME_SURFIX = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "SURFIX", "value");
	  TIME_STAMP = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "TIMESTAMP", "value");
	  // With TIMESTAMP "yyyyMMdd", PREFIX "app_" and SURFIX ".log", files are named
	  // BASE_DIRECTORY/app_ plus eight digits plus .log, and a new one starts each day; an hourly
	  // pattern would rotate hourly.
	  TIME_STAMP_INSTANCE = new SimpleDateFormat(TIME_STAMP);
  }

  public synchronized void write(String line) throws Exception
  {
	  try
	  {
		  // Runs before any output, so the line goes to the file for the current stamp.
		  setTargetFile();
		  if (TIME_ECHO_FLAG)
		  {
			  // With both echoes on, a line reads: time, a tab, the thread name in brackets, then
			  // the text with no space before it.
			  WRITER_INSTANCE.write(Cal.getDate());
			  WRITER_INSTANCE.write("\t");
		  }

		  if (THREAD_ECHO_FLAG)
		  {
			  WRITER_INSTANCE.write("[");
			  WRITER_INSTANCE.write(Thread.currentThread().getName());
			  WRITER_INSTANCE.write("]");
		  }

		  WRITER_INSTANCE.println(line);
	  } catch (Exception e)
	  {
		  log.error("error", e);
	  }
  }

  protected void setTargetFile() throws Exception
  {
	  if (NEXT_CHECK_TIME > System.currentTimeMillis())
	  {
		  return;
	  }

	  NEXT_CHECK_TIME = System.currentTimeMillis() + (60000); // 실행후 1분후에 검사

	  DATE_INSTANCE.setTime(System.currentTimeMillis());
	  if (CURRENT_DATE.equals(TIME_STAMP_INSTANCE.format(DATE_INSTANCE)))
	  {
		  return;
	  }

	  if (WRITER_INSTANCE != null)
	  {
		  try
		  {
			  // A failed close is only logged; the new file is still opened.
			  WRITER_INSTANCE.close();
		  } catch (Exception e)
		  {
			  log.error(e.getMessage());
		  }
	  }
	  // The stamp is kept only once the new file is open, so a failed open is tried again.
	  String date = TIME_STAMP_INSTANCE.format(DATE_INSTANCE);
	  if (CREATE_SUB_DIR)
	  {
		  // The subdirectory comes from Cal.getDayDate() and not from the TIMESTAMP pattern, so
		  // the folder and the file name can follow different date rules.
		  CURRENT_FILENAME = FileElement.CheckSubDirectory(BASE_DIRECTORY, Cal.getDayDate()) + "/" + FILE_NAME_PREFIX + date + FILE_NAME_SURFIX;
	  } else
	  {
		  CURRENT_FILENAME = BASE_DIRECTORY + "/" + FILE_NAME_PREFIX + date + FILE_NAME_SURFIX;
	  }
	  WRITER_INSTANCE = new eMsFileWriter(CURRENT_FILENAME, true);
	  CURRENT_DATE = date;
  }
}
