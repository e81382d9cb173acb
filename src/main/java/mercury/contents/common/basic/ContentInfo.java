package mercury.contents.common.basic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pluto.io.FileElement;
import pluto.util.convert.MimeConvertor;
import pluto.util.convert.TrackingInfoConvertor;

/**
 * The content of one campaign, read from its content XML: a root element whose child elements
 * give POST_ID, SENDER_NAME, SENDER_EMAIL, SUBJECT, CHARSET, ENCODING (base64, quoted-printable
 * or 8bit) and BODY (a path or URL read with FileElement, in CHARSET). Every child is also kept in
 * the schedule info.
 */
public class ContentInfo
{
  private Properties SCHEDULE_INFO = new Properties();

  // the message headers that are the same for every recipient, and the encoded body
  private String FROM_HEADER = null;
  private String SUBJECT_HEADER = null;
  private String BODY = null;

  public static ContentInfo XmlToContentInfo(String path) throws Exception
  {
    ContentInfo info = new ContentInfo();
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
    for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        info.SCHEDULE_INFO.setProperty(node.getNodeName(), node.getTextContent().trim());
      }
    }
    info.build();
    return(info);
  }

  private void build() throws Exception
  {
    String charset = getCharset();
    String encoding = SCHEDULE_INFO.getProperty("ENCODING", "8bit").toLowerCase();
    int type = "base64".equals(encoding) ? 1 : "quoted-printable".equals(encoding) ? 2 : 4;
    FileElement file = FileElement.getFileElement(SCHEDULE_INFO.getProperty("BODY"));
    try
    {
      BODY = file.getFileBody(type, charset);
    }
    finally
    {
      file.close();
    }
    FROM_HEADER = "From: " + MimeConvertor.getMimeText(SCHEDULE_INFO.getProperty("SENDER_NAME", ""), charset, charset, (short) 1, true)
        + " <" + getSenderEmail() + ">\r\n";
    ByteArrayOutputStream subject = new ByteArrayOutputStream();
    MimeConvertor.putSubjectToStream(subject, SCHEDULE_INFO.getProperty("SUBJECT", ""), charset, charset, true);
    SUBJECT_HEADER = "Subject: " + subject.toString("ISO-8859-1") + "\r\n"
        + "MIME-Version: 1.0\r\nContent-Type: text/html;\r\n\tcharset=\"" + charset + "\"\r\nContent-Transfer-Encoding: " + encoding + "\r\n";
  }

  public Properties getScheduleInfo()
  {
    return(SCHEDULE_INFO);
  }

  public String getPostID()
  {
    return(SCHEDULE_INFO.getProperty("POST_ID"));
  }

  public String getSenderEmail()
  {
    return(SCHEDULE_INFO.getProperty("SENDER_EMAIL"));
  }

  public String getCharset()
  {
    return(SCHEDULE_INFO.getProperty("CHARSET", "UTF-8"));
  }

  /**
   * The whole message for a recipient, with the tracking headers, as a string of bytes (one char
   * per byte). A null recipient (a message for several) gives an undisclosed To and no member
   * header.
   */
  public String getMessage(String to, String memberId, String sendType, String listTable)
  {
    StringBuilder message = new StringBuilder(BODY.length() + 1024);
    message.append(FROM_HEADER);
    message.append(to == null ? "To: undisclosed-recipients:;\r\n" : "To: <" + to + ">\r\n");
    message.append(SUBJECT_HEADER);
    message.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
    message.append("X-MAIL_ID: <").append(TrackingInfoConvertor.enc_MAIL_ID(getPostID())).append(">\r\n");
    if (memberId != null)
    {
      message.append("X-MEMBER_ID: <").append(TrackingInfoConvertor.enc_MEMBER_ID(memberId)).append(">\r\n");
    }
    message.append("X-SEND_TYPE: <").append(TrackingInfoConvertor.enc_SEND_TYPE(sendType)).append(">\r\n");
    message.append("X-LIST_TABLE: <").append(TrackingInfoConvertor.enc_LIST_TABLE(listTable)).append(">\r\n");
    message.append("\r\n").append(BODY);
    return(new String(message.toString().getBytes(Charset.forName(getCharset())), StandardCharsets.ISO_8859_1));
  }
}
