package jupiter.mass.send.task;

/**
 * Send task of a resend: its spool lines carry encrypted addresses, and the deny and hard-bounce
 * filters are not applied.
 */
public class MassResendTask extends MassSendTask
{
  public MassResendTask() throws Exception
  {
  }

  protected void execute_ListSend() throws Exception
  {
    execute_MassResend_ListSend();
  }
}
