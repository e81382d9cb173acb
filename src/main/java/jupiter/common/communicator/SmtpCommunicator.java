package jupiter.common.communicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.mail.SendState;
import pluto.mail.mx.LookupCacheManager;
import pluto.sender.model.SenderCodeAndTmsCodeSync;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

/**
 * SMTP client of one actor. Every reply sets sendState: the T_CODE is the tmsCode of the
 * SenderCodeAndTmsCodeSync constant named by the step and the reply code (a reply no constant
 * names gives 70 for 4xx and 50 for 5xx), the message is the reply line. The message of step 7
 * is a string of bytes (one char per byte, ISO-8859-1).
 */
public class SmtpCommunicator
{
  private final static Logger log = LoggerFactory.getLogger(SmtpCommunicator.class);

  private final static int TIMEOUT = 60000;
  private final static byte[] CRLF = { '\r', '\n' };

  public int AGENT_IDX = 0;
  // the last step accepted on the open connection, -1 when none is open
  public int CURR_STEP = -1;
  public Object RCPT_TO = null;
  public String domain = null;
  public SendState sendState = new SendState();

  protected Composer composer = null;

  private String name = null;
  private Socket socket = null;
  private InputStream in = null;
  private OutputStream out = null;
  private String MX_RECORD = "NC";
  private long CONNECTION_TIME = System.currentTimeMillis();

  /**
   * The flag is not used; commands and replies are logged at debug level.
   */
  public SmtpCommunicator(boolean flag)
  {
    composer = Composer.getComposerInstance();
  }

  public String getName()
  {
    return(name);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isConnect()
  {
    return(socket != null && !socket.isClosed());
  }

  public void resetConnectionTime()
  {
    CONNECTION_TIME = System.currentTimeMillis();
  }

  /**
   * Connects to the first mail host of the domain that answers on the smtp.port setting and reads
   * its greeting.
   */
  public void connect(String domain, String step)
  {
    this.domain = domain;
    close();
    resetConnectionTime();
    String[] hosts = null;
    try
    {
      hosts = LookupCacheManager.getMXRecords(domain);
    }
    catch(Exception e)
    {
      state("init", 0, e.toString(), (short)2);
      return;
    }
    int port = Integer.parseInt(eMsSystem.getProperty("smtp.port", "25"));
    String error = null;
    for (String host : hosts)
    {
      try
      {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        MX_RECORD = host;
        reply("init", (short)2);
        return;
      }
      catch(IOException e)
      {
        close();
        error = host.concat(":").concat(e.toString());
      }
    }
    state("init", 0, error, (short)2);
  }

  /**
   * 3 EHLO (HELO when refused), 4 MAIL FROM, 5 RCPT TO, 6 DATA, 7 the message and the closing
   * dot, 99 RSET; other steps do nothing.
   */
  public void step(short step, String arg, String domain, String spoolStep)
  {
    String prefix = step == 3 ? "helo" : step == 4 ? "mailfrom" : step == 5 ? "rcpt" : step == 6 ? "datainit" : step == 7 ? "databody" : "rset";
    try
    {
      switch(step)
      {
        case 3:
          command("EHLO ".concat(arg));
          if (reply(prefix, step) >= 500)
          {
            command("HELO ".concat(arg));
            reply(prefix, step);
          }
          break;
        case 4:
          command("MAIL FROM:<".concat(arg).concat(">"));
          reply(prefix, step);
          break;
        case 5:
          command("RCPT TO:<".concat(arg).concat(">"));
          reply(prefix, step);
          break;
        case 6:
          command("DATA");
          reply(prefix, step);
          break;
        case 7:
          writeMessage(arg);
          reply(prefix, step);
          break;
        case 99:
          command("RSET");
          reply(prefix, step);
          break;
        default:
          break;
      }
    }
    catch(IOException e)
    {
      close();
      state(prefix, 0, e.toString(), step);
    }
  }

  /**
   * Sends QUIT and closes the connection.
   */
  public void closeConnection()
  {
    if (isConnect())
    {
      try
      {
        command("QUIT");
        readReply();
      }
      catch(IOException e)
      {
        log.debug("QUIT failed: {}", e.toString());
      }
    }
    close();
  }

  /**
   * Closes the connection without QUIT.
   */
  public void close()
  {
    if (socket != null)
    {
      try
      {
        socket.close();
      }
      catch(IOException e)
      {
      }
    }
    socket = null;
    in = null;
    out = null;
    CURR_STEP = -1;
    MX_RECORD = "NC";
  }

  /**
   * Writes one result record through the shared Composer and SmtpLogger.
   */
  public void resultLog(String[] agentArray, String type, String code, String msg, short logLevel, String mgsSeq)
  {
    synchronized (composer.getLock())
    {
      composer.setProperty("SERVER_ID", agentArray[16]);
      composer.setProperty("STYPE", agentArray[0]);
      composer.setProperty("T_TYPE", type);
      composer.setProperty("T_CODE", code);
      composer.setProperty("POST_ID", agentArray[1]);
      StringBuffer buffer = new StringBuffer(64);
      DelimConvertor.encodeToBuffer(buffer, agentArray[2]);
      composer.setProperty("M_ID", buffer.toString());
      composer.setProperty("ROW_ID", agentArray[12]);
      composer.setProperty("OS", agentArray[13]);
      composer.setProperty("NOTI_FLAG", agentArray[14]);
      composer.setProperty("STEP", agentArray[9]);
      composer.setProperty("T_DATE", Cal.getDate());
      composer.setProperty("MX_RECORD", MX_RECORD);
      composer.setProperty("DELAY", String.valueOf(System.currentTimeMillis() - CONNECTION_TIME));
      composer.setProperty("TOKEN_ID", agentArray[11]);
      composer.setProperty("DOMAIN", agentArray[7]);
      composer.setProperty("WORKER", getName());
      composer.setProperty("LIST_TABLE", agentArray[10]);
      composer.setProperty("ETC_LOG", msg);
      if (eMsLocale.MGS_FLAG)
        composer.setProperty("MGS_SEQ", mgsSeq);

      SmtpLogger.put(composer);
    }
  }

  private void command(String line) throws IOException
  {
    if (out == null)
    {
      throw new IOException("not connected");
    }
    if (log.isDebugEnabled())
    {
      log.debug("{} >> {}", name, line);
    }
    out.write(line.getBytes(StandardCharsets.ISO_8859_1));
    out.write(CRLF);
    out.flush();
  }

  /**
   * Writes the message dot-stuffed with CRLF line ends, then the closing dot.
   */
  private void writeMessage(String message) throws IOException
  {
    if (out == null)
    {
      throw new IOException("not connected");
    }
    String[] lines = message.split("\r?\n", -1);
    int count = lines.length;
    if (count > 0 && lines[count - 1].length() == 0)
    {
      count--;
    }
    for (int i = 0; i < count; i++)
    {
      if (lines[i].startsWith("."))
      {
        out.write('.');
      }
      out.write(lines[i].getBytes(StandardCharsets.ISO_8859_1));
      out.write(CRLF);
    }
    out.write('.');
    out.write(CRLF);
    out.flush();
  }

  /**
   * Reads a reply (the last line of a multi-line one) and sets sendState from it.
   * @return the reply code
   */
  private int reply(String prefix, short step) throws IOException
  {
    String line = readReply();
    int code = 0;
    try
    {
      code = Integer.parseInt(line.substring(0, 3));
    }
    catch(Exception e)
    {
      throw new IOException("bad reply: ".concat(line));
    }
    state(prefix, code, line, step);
    return(code);
  }

  private String readReply() throws IOException
  {
    StringBuilder line = new StringBuilder(128);
    while (true)
    {
      line.setLength(0);
      int c;
      while ((c = in.read()) != '\n')
      {
        if (c < 0)
        {
          throw new IOException("connection closed by the server");
        }
        if (c != '\r')
        {
          line.append((char) c);
        }
      }
      if (log.isDebugEnabled())
      {
        log.debug("{} << {}", name, line);
      }
      // "250-..." continues, "250 ..." ends a reply
      if (line.length() < 4 || line.charAt(3) != '-')
      {
        return(line.toString());
      }
    }
  }

  /**
   * Sets sendState for the reply code (0: the connection failed or was lost).
   */
  private void state(String prefix, int code, String text, short step)
  {
    SenderCodeAndTmsCodeSync sync = null;
    try
    {
      sync = SenderCodeAndTmsCodeSync.valueOf(prefix + "_" + String.format("%03d", code));
    }
    catch(IllegalArgumentException e)
    {
    }
    String tmsCode;
    if (sync != null)
    {
      tmsCode = sync.getTmsCode();
    }
    else
    {
      tmsCode = (code >= 500 ? "50" : code >= 400 || code == 0 ? "70" : "00");
    }
    if ("00".equals(tmsCode))
    {
      CURR_STEP = step;
      sendState.set(text, tmsCode, SendState.LEVEL_ACCEPTED);
      return;
    }
    short level = (code == 0 || code == 421) ? SendState.LEVEL_RECONNECT : step == 5 ? SendState.LEVEL_RCPT_REFUSED : SendState.LEVEL_ALL_FAILED;
    sendState.set(text, tmsCode, level);
  }
}
