/*
 * Checks that SenderCodeAndTmsCodeSync.findByCode maps an SmtpStatusCode's code to its TMS entry:
 * rcpt_550 gives TMS code 40, helo_250 the shared success constant, and err_code_9000 no entry at
 * all.
 */
package pluto.sender.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StatusCodeTest
{
  @Test
  void smtpReplyCodeFindsTmsCode()
  {
    assertEquals("40", SenderCodeAndTmsCodeSync.findByCode(SmtpStatusCode.rcpt_550.getCode()).getTmsCode());
    assertSame(SenderCodeAndTmsCodeSync.success, SenderCodeAndTmsCodeSync.findByCode(SmtpStatusCode.helo_250.getCode()));
    assertNull(SenderCodeAndTmsCodeSync.findByCode(SmtpStatusCode.err_code_9000.getCode()));
  }
}
