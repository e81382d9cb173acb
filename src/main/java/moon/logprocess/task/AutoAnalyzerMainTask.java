package moon.logprocess.task;

import java.util.Hashtable;

/**
 * What AutoSendSepCodeLogUpdatorPps counts in one connection cycle of JupiterAnalyzerMainTask,
 * which writes it.
 */
public class AutoAnalyzerMainTask {
    /** DOMAIN_YYYYMMDD -> DomainUpdateBean */
    public static Hashtable AUTO_DOMAIN_PPT   = new Hashtable();
    /** POST_ID -> ScheduleTblBean */
    public static Hashtable AUTO_SCHEDULE_PPT = new Hashtable();
}
