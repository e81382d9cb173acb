package pluto.log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.util.StringConvertUtil;

/**
 * A destination of log lines. setup reads the log configuration: each
 * <logger name="..." class="..."> element makes one channel of that class, set up by setRule with
 * the element, and registered under the name.
 */
public abstract class LogChannel
{
  private final static Logger log = LoggerFactory.getLogger(LogChannel.class);

  private static Hashtable<String, LogChannel> CHANNELS = new Hashtable<String, LogChannel>();
  private static Hashtable<String, Element> RULES = new Hashtable<String, Element>();

  protected LogChannel()
  {
  }

  protected abstract void setRule(Object info) throws Exception;

  public abstract void write(String line) throws Exception;

  /**
   * ${key} marks in the file are filled from settings first.
   */
  public static void setup(String xmlPath, Properties settings) throws Exception
  {
    String text = new String(Files.readAllBytes(Paths.get(xmlPath)), StandardCharsets.UTF_8);
    text = StringConvertUtil.ConvertString(text, settings, "${", "}", false, false);
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    Hashtable<String, LogChannel> channels = new Hashtable<String, LogChannel>();
    Hashtable<String, Element> rules = new Hashtable<String, Element>();
    NodeList loggers = root.getElementsByTagName("logger");
    for (int i = 0; i < loggers.getLength(); i++)
    {
      Element element = (Element) loggers.item(i);
      LogChannel channel = (LogChannel) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
      channel.setRule(element);
      channels.put(element.getAttribute("name"), channel);
      rules.put(element.getAttribute("name"), element);
      log.info("log channel {} : {}", element.getAttribute("name"), element.getAttribute("class"));
    }
    CHANNELS = channels;
    RULES = rules;
  }

  public static LogChannel getChannel(String loggerName)
  {
    return CHANNELS.get(loggerName);
  }

  /**
   * The element that set up the named channel, its ${key} marks filled.
   */
  public static Element getRule(String loggerName)
  {
    return RULES.get(loggerName);
  }

  /**
   * Writes line to the named channel; a failure or a missing channel is logged.
   */
  static void put(String loggerName, String line)
  {
    LogChannel channel = getChannel(loggerName);
    if (channel == null)
    {
      log.error("no log channel {} for: {}", loggerName, line);
      return;
    }
    try
    {
      channel.write(line);
    } catch (Exception e)
    {
      log.error(loggerName, e);
    }
  }
}
