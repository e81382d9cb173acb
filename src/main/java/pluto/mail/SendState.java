package pluto.mail;

/**
 * Result of the last SMTP step: the record's T_CODE (RETURN_CODE), the reply text (MESSAGE) and
 * the log level the actors switch on: 1 start, 2 accepted, 3 this recipient refused,
 * 4 connection lost or 421 (reconnect), 6 the whole transaction failed.
 */
public class SendState
{
  public final static short LEVEL_ACCEPTED = 2;
  public final static short LEVEL_RCPT_REFUSED = 3;
  public final static short LEVEL_RECONNECT = 4;
  public final static short LEVEL_ALL_FAILED = 6;

  private String MESSAGE = null;
  private String RETURN_CODE = null;
  private String MGS_SEQ = null;
  private short LOG_LEVEL = 0;
  private boolean ERROR = false;

  public void reset()
  {
    MESSAGE = null;
    RETURN_CODE = null;
    MGS_SEQ = null;
    LOG_LEVEL = 0;
    ERROR = false;
  }

  /**
   * Sets the message and the T_CODE; any code but "00" is an error of the whole transaction.
   */
  public void set(String message, String code)
  {
    set(message, code, "00".equals(code) ? LEVEL_ACCEPTED : LEVEL_ALL_FAILED);
  }

  public void set(String message, String code, short level)
  {
    MESSAGE = message;
    RETURN_CODE = code;
    LOG_LEVEL = level;
    ERROR = level != LEVEL_ACCEPTED;
  }

  public boolean isError()
  {
    return(ERROR);
  }

  public short getLogLevel()
  {
    return(LOG_LEVEL);
  }

  public String getMESSAGE()
  {
    return(MESSAGE);
  }

  public String getRETURN_CODE()
  {
    return(RETURN_CODE);
  }

  public String getMGS_SEQ()
  {
    return(MGS_SEQ);
  }
}
