/*
 * Holds a fixed table that pairs each sender status code with a retry flag, a message and a second
 * code returned by getTmsCode. Entries are grouped by the prefix of the constant name, with one
 * success entry and three default entries alongside them. findByCode turns a four-digit code
 * string back into its entry, so a caller holding only the code can read the retry flag and the
 * paired code. Every field is final, so the table cannot change at run time, and it takes part in
 * StatusCode through getCode.
 */
package pluto.sender.model;

public enum SenderCodeAndTmsCodeSync implements StatusCode{


    /**
     * The only entry with code "0000". Its message is empty while its paired code is "00", which
     * it shares with entries such as helo_250, datainit_354 and quit_221.
     */
    success("0000", false,"","00"),

    /**
     * Arguments run code, retry, message, then paired code. In this table every entry with retry
     * true carries paired code "70" and no entry with retry false does, so changing one of the two
     * alone breaks that match. The message repeats the constant name for every entry except
     * success and the three defaults.
     */
    helo_000("5001", true,"helo_000","70"),
    helo_220("5002", false,"helo_220","00"),
    helo_250("5003", false,"helo_250","00"),
    helo_421("5004", true,"helo_421","70"),
    helo_500("5005", true,"helo_500","70"),
    helo_501("5006", false,"helo_501","50"),
    helo_505("5007", false,"helo_505","50"),
    helo_503("5008", true,"helo_503","70"),

    init_000("5009", true,"init_000","70"),
    init_220("5010", false,"init_220","00"),
    init_221("5011", true,"init_221","70"),
    init_410("5012", true,"init_410","70"),
    init_421("5013", false,"init_421","50"),
    init_442("5014", false,"init_442","50"),
    init_451("5015", false,"init_451","50"),
    init_455("5016", true,"init_455","70"),
    init_500("5017", false,"init_500","50"),
    init_501("5018", false,"init_501","50"),
    init_520("5019", false,"init_520","50"),
    init_521("5020", false,"init_521","50"),
    init_550("5021", false,"init_550","50"),
    init_553("5022", false,"init_553","50"),
    init_554("5023", false,"init_554","50"),
    init_555("5024", false,"init_555","50"),
    init_558("5025", false,"init_558","50"),
    init_571("5026", false,"init_571","50"),

    mailfrom_000("5027", true,"mailfrom_000","70"),
    mailfrom_250("5028", false,"mailfrom_250","00"),
    mailfrom_421("5029", false,"mailfrom_421","50"),
    mailfrom_425("5030", true,"mailfrom_425","70"),
    mailfrom_450("5031", false,"mailfrom_450","50"),
    mailfrom_451("5032", false,"mailfrom_451","50"),
    mailfrom_452("5033", true,"mailfrom_452","70"),
    mailfrom_454("5034", false,"mailfrom_454","50"),
    mailfrom_501("5035", false,"mailfrom_501","50"),
    mailfrom_504("5036", false,"mailfrom_504","50"),
    mailfrom_505("5037", false,"mailfrom_505","50"),
    mailfrom_550("5038", false,"mailfrom_550","50"),
    mailfrom_551("5039", false,"mailfrom_551","50"),
    mailfrom_552("5040", false,"mailfrom_552","50"),
    mailfrom_553("5041", false,"mailfrom_553","50"),
    mailfrom_554("5042", false,"mailfrom_554","50"),
    mailfrom_555("5043", false,"mailfrom_555","50"),
    mailfrom_558("5044", false,"mailfrom_558","50"),
    mailfrom_560("5045", false,"mailfrom_560","50"),
    mailfrom_571("5046", false,"mailfrom_571","50"),
    mailfrom_559("5047", false,"mailfrom_559","50"),

    datainit_250("5048", false,"datainit_250","00"),
    datainit_354("5049", false,"datainit_354","00"),
    datainit_451("5050", true,"datainit_451","70"),
    datainit_452("5051", true,"datainit_452","70"),
    datainit_503("5052", true,"datainit_503","70"),
    datainit_509("5053", false,"datainit_509","50"),

    datainit_550("5054", false,"datainit_550","50"),
    datainit_552("5055", false,"datainit_552","60"),
    datainit_553("5056", false,"datainit_553","50"),
    datainit_597("5057", false,"datainit_597","50"),

    databody_000("5058", true,"databody_000","70"),
    databody_250("5059", false,"databody_250","00"),
    databody_421("5060", true,"databody_421","70"),
    databody_441("5061", true,"databody_441","70"),
    databody_451("5062", false,"databody_451","60"),
    databody_452("5063", false,"databody_452","60"),
    databody_500("5064", false,"databody_500","50"),
    databody_501("5065", false,"databody_501","50"),
    databody_510("5066", false,"databody_510","50"),
    databody_521("5067", false,"databody_521","50"),
    databody_550("5068", false,"databody_550","40"),
    databody_552("5069", false,"databody_552","50"),
    databody_553("5070", false,"databody_553","50"),
    databody_554("5071", false,"databody_554","50"),
    databody_555("5072", false,"databody_555","50"),
    databody_559("5073", false,"databody_559","50"),
    databody_560("5074", false,"databody_560","50"),
    databody_571("5075", false,"databody_571","50"),

    /**
     * Paired codes are not fixed per prefix: rcpt entries mix "70", "00", "40", "50", "60" and
     * "10", so each row must be read on its own.
     */
    rcpt_000("5076", true,"rcpt_000","70"),
    rcpt_250("5077", false,"rcpt_250","00"),
    rcpt_421("5078", false,"rcpt_421","40"),
    rcpt_450("5079", false,"rcpt_450","40"),
    rcpt_451("5080", true,"rcpt_451","70"),
    rcpt_452("5081", false,"rcpt_452","40"),
    rcpt_500("5082", false,"rcpt_500","40"),
    rcpt_501("5083", false,"rcpt_501","10"),
    rcpt_503("5084", false,"rcpt_503","50"),
    rcpt_504("5085", false,"rcpt_504","50"),
    rcpt_505("5086", false,"rcpt_505","50"),
    rcpt_511("5087", false,"rcpt_511","40"),
    rcpt_513("5088", false,"rcpt_513","40"),
    rcpt_521("5089", false,"rcpt_521","50"),
    rcpt_530("5090", false,"rcpt_530","40"),
    rcpt_531("5091", false,"rcpt_531","40"),
    rcpt_542("5092", false,"rcpt_542","40"),
    rcpt_550("5093", false,"rcpt_550","40"),
    rcpt_551("5094", false,"rcpt_551","40"),
    rcpt_552("5095", false,"rcpt_552","60"),
    rcpt_553("5096", false,"rcpt_553","40"),
    rcpt_554("5097", false,"rcpt_554","40"),
    rcpt_555("5098", false,"rcpt_555","40"),
    rcpt_557("5099", false,"rcpt_557","50"),
    rcpt_571("5100", false,"rcpt_571","40"),
    rcpt_591("5101", false,"rcpt_591","50"),

    rset_000("5102", true,"rset_000","70"),
    rset_250("5103", false,"rset_250","00"),

    /**
     * Codes 5001 through 5104 run without gaps in declaration order, which keeps every code here
     * unique and lets findByCode match at most one entry. The default entries below jump to
     * 5900–5902 and have an empty message and an empty paired code.
     */
    quit_221("5104", false,"quit_221","00"),

    //default Sender error code
    df_code1("5900", false,"",""),
    df_code2("5901", false,"",""),
    df_code3("5902", false,"","");


    private final String code;
    /**
     * Set from the constructor's last argument, even though it is declared before retry.
     */
    private final String tmsCode;
    private final boolean retry;
    private final String message;


    /**
     * The parameter order differs from the field order, so a new constant must put the paired code
     * last.
     */
    SenderCodeAndTmsCodeSync(String code, boolean retry, String message, String tmsCode) {
        this.code = code;
        this.retry = retry;
        this.message = message;
        this.tmsCode = tmsCode;

    }


    /**
     * Scans values() in declaration order using String.equals, so a match must be exact: "5001"
     * finds helo_000, while "05001" or " 5001" finds nothing. Because getCode is never null here,
     * a null argument also ends with null rather than an exception. Each call walks the fresh
     * array that values() returns.
     */
    public static SenderCodeAndTmsCodeSync findByCode(String code) {
        for (SenderCodeAndTmsCodeSync error : values()) {
            if (error.getCode().equals(code)) {
                return error;
            }
        }
        // Callers must check for null before calling getTmsCode or isRetry. This includes codes
        // that exist only in SmtpStatusCode, such as "9000".
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * For example, findByCode("5095") yields rcpt_552, whose paired code is "60".
     */
    public String getTmsCode() {
        return tmsCode;
    }


    public boolean isRetry() {
        return retry;
    }

    public String getMessage() {
        return message;
    }
}
