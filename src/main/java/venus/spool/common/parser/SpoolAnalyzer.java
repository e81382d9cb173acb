package venus.spool.common.parser;

import pluto.util.Cal;
import pluto.util.StringUtil;

/**
 * One recipient's spool line: the values are held by the setters (or by parse) and written back by
 * compose/composeSingleRcptSend. A line holds 13 fields joined by '|', in this order:
 * <pre>
 * TOKEN_ID|SEND_TYPE|POST_ID|MEMBER_ID|LIST_TABLE|STEP|NEXT_SPOOL|LIMIT_DATE|ROW_ID|OS|NOTI_FLAG|MEMBER_NAME|MAPPING
 * </pre>
 * TOKEN_ID is the recipient address as stored (plain, or encrypted), or
 * <code>encrypted&lt;TMS_DECRYPT&gt;plain</code> once the send task has decrypted it; parse then
 * gives the plain address as the token and the encrypted one as getProperty("TOKEN_ENCRYPT")
 * (for a plain token both are the address). STEP is the send step (0 first send), NEXT_SPOOL Y/N
 * asks for a next-step line until LIMIT_DATE (yyyyMMddHHmmss, or a leading part of it). MAPPING,
 * the last field, may itself hold '|'. An empty field reads back as null. getProperty(name) gives
 * any field by the names above, plus TOKEN_ENCRYPT and DOMAIN.
 */
public class SpoolAnalyzer
{
  public final static String DELIM = "|";

  public final static String DECRYPT_MARK = "<TMS_DECRYPT>";

  public final static String[] FIELD_NAMES = { "TOKEN_ID", "SEND_TYPE", "POST_ID", "MEMBER_ID", "LIST_TABLE", "STEP", "NEXT_SPOOL", "LIMIT_DATE", "ROW_ID", "OS", "NOTI_FLAG", "MEMBER_NAME", "MAPPING" };

  private final static int TOKEN_ID = 0, SEND_TYPE = 1, POST_ID = 2, MEMBER_ID = 3, LIST_TABLE = 4, STEP = 5, NEXT_SPOOL = 6, LIMIT_DATE = 7, ROW_ID = 8, OS = 9, NOTI_FLAG = 10, MEMBER_NAME = 11, MAPPING = 12;

  protected String[] FIELDS = new String[FIELD_NAMES.length];

  protected String TOKEN_ENCRYPT = null;

  public static SpoolAnalyzer getSpoolAnalyzer()
  {
    return new SpoolAnalyzer();
  }

  public void parse(String spool) throws Exception
  {
    String[] values = spool.split("\\|", FIELD_NAMES.length);
    if (values.length < FIELD_NAMES.length)
    {
      throw new Exception("spool line has " + values.length + " of " + FIELD_NAMES.length + " fields");
    }
    for (int i = 0; i < values.length; i++)
    {
      FIELDS[i] = values[i].length() == 0 ? null : values[i];
    }
    TOKEN_ENCRYPT = FIELDS[TOKEN_ID];
    int idx = (TOKEN_ENCRYPT == null) ? -1 : TOKEN_ENCRYPT.indexOf(DECRYPT_MARK);
    if (idx >= 0)
    {
      FIELDS[TOKEN_ID] = TOKEN_ENCRYPT.substring(idx + DECRYPT_MARK.length());
      TOKEN_ENCRYPT = TOKEN_ENCRYPT.substring(0, idx);
    }
  }

  /**
   * The line for the next step: the token as stored, so that a send task reads it like a spool file
   * line.
   */
  public String compose()
  {
    return compose(TOKEN_ENCRYPT);
  }

  /**
   * The line for one recipient: the token as set, or encrypted&lt;TMS_DECRYPT&gt;plain after parsing
   * such a line.
   */
  public String composeSingleRcptSend()
  {
    String token = FIELDS[TOKEN_ID];
    if (TOKEN_ENCRYPT != null && !TOKEN_ENCRYPT.equals(token))
    {
      token = TOKEN_ENCRYPT + DECRYPT_MARK + token;
    }
    return compose(token);
  }

  private String compose(String token)
  {
    StringBuilder line = new StringBuilder(256);
    line.append(token == null ? "" : token);
    for (int i = 1; i < FIELDS.length; i++)
    {
      line.append(DELIM).append(FIELDS[i] == null ? "" : FIELDS[i]);
    }
    return line.toString();
  }

  /**
   * True when the next-spool flag is Y and LIMIT_DATE has not passed (compared on its length).
   */
  public boolean isNextSpoolValid()
  {
    String limit = FIELDS[LIMIT_DATE];
    if (!"Y".equals(FIELDS[NEXT_SPOOL]) || limit == null)
    {
      return false;
    }
    String now = Cal.getDate();
    return now.substring(0, Math.min(now.length(), limit.length())).compareTo(limit) <= 0;
  }

  public String getProperty(String name)
  {
    if ("TOKEN_ENCRYPT".equals(name))
    {
      return TOKEN_ENCRYPT;
    }
    if ("DOMAIN".equals(name))
    {
      return getDomain();
    }
    for (int i = 0; i < FIELD_NAMES.length; i++)
    {
      if (FIELD_NAMES[i].equals(name))
      {
        return FIELDS[i];
      }
    }
    return null;
  }

  /**
   * The part of the plain address after '@', or null without one.
   */
  public String getDomain()
  {
    return StringUtil.getDomain(FIELDS[TOKEN_ID]);
  }

  public String getTokenID()
  {
    return FIELDS[TOKEN_ID];
  }

  public String getSendType()
  {
    return FIELDS[SEND_TYPE];
  }

  public String getPostID()
  {
    return FIELDS[POST_ID];
  }

  public String getMemberID()
  {
    return FIELDS[MEMBER_ID];
  }

  public String getListTable()
  {
    return FIELDS[LIST_TABLE];
  }

  public String getStep()
  {
    return FIELDS[STEP];
  }

  public int getIntStep()
  {
    return Integer.parseInt(FIELDS[STEP]);
  }

  /**
   * Sets the stored token; it is also the encrypted form until a parse says otherwise.
   */
  public void setTokenID(String token)
  {
    FIELDS[TOKEN_ID] = token;
    TOKEN_ENCRYPT = token;
  }

  public void setSendType(String sendType)
  {
    FIELDS[SEND_TYPE] = sendType;
  }

  public void setPostID(String postId)
  {
    FIELDS[POST_ID] = postId;
  }

  public void setMemberID(String memberId)
  {
    FIELDS[MEMBER_ID] = memberId;
  }

  public void setListTable(String listTable)
  {
    FIELDS[LIST_TABLE] = listTable;
  }

  public void setStep(int step)
  {
    FIELDS[STEP] = String.valueOf(step);
  }

  public void setNextSpoolGenerate(String flag)
  {
    FIELDS[NEXT_SPOOL] = flag;
  }

  public void setLimitDate(String limitDate)
  {
    FIELDS[LIMIT_DATE] = limitDate;
  }

  public void setRowid(String rowid)
  {
    FIELDS[ROW_ID] = rowid;
  }

  public void setOs(String os)
  {
    FIELDS[OS] = os;
  }

  public void setNotiflag(String notiFlag)
  {
    FIELDS[NOTI_FLAG] = notiFlag;
  }

  public void setMemberName(String memberName)
  {
    FIELDS[MEMBER_NAME] = memberName;
  }

  public void setMapping(String mapping)
  {
    FIELDS[MAPPING] = mapping;
  }
}
