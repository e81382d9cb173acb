package jupiter.mass.send.basic;

/**
 * Thrown by a send run when its campaign's stop flag is set.
 */
public class SendStopException extends Exception
{
  public SendStopException(String message)
  {
    super(message);
  }
}
