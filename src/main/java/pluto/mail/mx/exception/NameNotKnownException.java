package pluto.mail.mx.exception;

/**
 * The DNS server does not know the name (NXDOMAIN), or the name has neither an MX nor an address record.
 */
public class NameNotKnownException extends Exception
{
  public NameNotKnownException(String domain)
  {
    super("NAME NOT KNOWN:".concat(domain));
  }
}
