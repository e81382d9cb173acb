/*
 * Applies resend log records by running one of three statement lists from the PERSONAL_RESEND
 * query set. The list is chosen by T_TYPE and T_CODE and passed, together with the record, to the
 * inherited executeUpdateList. The lists are loaded once, when the class is initialised.
 */
package jupiter.auto.log.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;

/**
 * 재발송 LOG 업데이트
 * =============================================<br>
 * {T_CODE=00, T_TYPE=54, T_DATE_SIMPLE=20050224133546}<br>
 * {T_CODE=22, T_TYPE=55, T_DATE_SIMPLE=20050224160109}<br>
 */
public class ResendLogUpdator extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(ResendLogUpdator.class);
    protected static List QUERY_UPDATE_START = null;
    protected static List QUERY_UPDATE_SUCCESS = null;
    protected static List QUERY_UPDATE_FAIL = null;

static
{
try {
   // Each key yields a list of queries rather than one. If any of them fails to load, the message
   // is logged and the JVM exits with status 1.
   QUERY_UPDATE_START = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_START");
   QUERY_UPDATE_SUCCESS = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_SUCCESS");
   QUERY_UPDATE_FAIL = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_FAIL");
   }
   catch (Exception e)
   {
       log.error(e.getMessage());
       System.exit(1);
   }
}

   public ResendLogUpdator()
   {
       // The fixed name is what getName reports for this updater.
       this.setName("ResendLogUpdator");
   }

    /**
     * <pre class="example">
     * {T_CODE=00, T_TYPE=54, T_DATE_SIMPLE=20050224133546}
     * {T_CODE=22, T_TYPE=55, T_DATE_SIMPLE=20050224160109}
     * </pre>
     */
    @Override
    public String update(Object obj)
            throws Exception {
        Properties __LOG_DATA__ = (Properties) obj;

        String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
        String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");

        // Type 54 with "--" runs the start list and type 54 with "00" runs the success list. Any
        // type 55 record runs the fail list, including one with code "00". Every other combination
        // returns "NO UPDATE" without running a query.
        if (__T_TYPE__.equals("54") && __T_CODE__.equals("--")) {

            executeUpdateList(QUERY_UPDATE_START, __LOG_DATA__);

            return "START";

        }
        else if (__T_TYPE__.equals("54") && __T_CODE__.equals("00")) {
            executeUpdateList(QUERY_UPDATE_SUCCESS, __LOG_DATA__);

            return "SUCCESS OK";
        }
        else if (__T_TYPE__.equals("55")) {
            executeUpdateList(QUERY_UPDATE_FAIL, obj);
            return "ERROR OK";
        }
        else {
            return "NO UPDATE";
        }
    }

}
