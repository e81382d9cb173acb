package pluto.log;

import pluto.util.convert.DelimConvertor;

/**
 * Writes result records to the SmtpLogger channel: one line per record, the fields in FIELDS order,
 * each escaped by DelimConvertor and joined by DelimConvertor.DELIM.
 */
public class SmtpLogger
{
  public final static String[] FIELDS = { "SERVER_ID", "STYPE", "T_TYPE", "T_CODE", "POST_ID", "M_ID", "ROW_ID", "OS", "NOTI_FLAG", "STEP", "T_DATE",
      "RESULT_DATE", "MX_RECORD", "DELAY", "TOKEN_ID", "DOMAIN", "WORKER", "LIST_TABLE", "ETC_LOG", "MGS_SEQ",
      "M_ID_SEQ" };

  /**
   * Empties the composer afterwards.
   */
  public static void put(Composer composer)
  {
    StringBuffer line = new StringBuffer(256);
    for (int i = 0; i < FIELDS.length; i++)
    {
      if (i > 0)
      {
        line.append(DelimConvertor.DELIM);
      }
      DelimConvertor.encodeToBuffer(line, composer.getProperty(FIELDS[i]));
    }
    composer.clear();
    LogChannel.put("SmtpLogger", line.toString());
  }
}
