/*
 * Formats the current local time with SimpleDateFormat patterns: each public method picks a
 * pattern and passes a Calendar to format. A new formatter is built on every call, so no formatter
 * instance is shared between threads.
 */
package pluto.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Current date and time as text.
 */
public class Cal {
    private static String format(String pattern, Calendar cal) {
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    /** yyyyMMddHHmmss */
    public static String getDate() {
        return format("yyyyMMddHHmmss", Calendar.getInstance());
    }

    /** yyyyMMdd */
    public static String getDayDate() {
        return format("yyyyMMdd", Calendar.getInstance());
    }

    /** HHmm */
    public static String getHHmm() {
        return format("HHmm", Calendar.getInstance());
    }

    /** yyyyMMddHHmmssSSS */
    public static String getSerialDate() {
        return format("yyyyMMddHHmmssSSS", Calendar.getInstance());
    }

    /** yyyyMMddHHmmss of now plus the given days */
    public static String getAddDayDate(int days) {
        Calendar cal = Calendar.getInstance();
        // add carries into month and year, e.g. 1 day from Dec 31 gives Jan 1 of the next year;
        // negative days go back.
        cal.add(Calendar.DATE, days);
        return format("yyyyMMddHHmmss", cal);
    }
}
