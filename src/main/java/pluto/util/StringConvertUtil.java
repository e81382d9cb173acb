package pluto.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class StringConvertUtil {
    /**
     * Replaces each START key END mark in src with prop's value for key. A key prop lacks is replaced
     * by "" when removeUnknown is true and kept as written otherwise; with escapeQuote each ' of a
     * value is doubled.
     */
    public static void ConvertString(StringBuffer out, String src, Properties prop, String start, String end, boolean removeUnknown, boolean escapeQuote) {
        int from = 0;
        for (;;) {
            int idx1 = src.indexOf(start, from);
            int idx2 = (idx1 < 0) ? -1 : src.indexOf(end, idx1 + start.length());
            if (idx2 < 0) {
                out.append(src, from, src.length());
                return;
            }
            out.append(src, from, idx1);
            String value = prop.getProperty(src.substring(idx1 + start.length(), idx2));
            if (value == null) {
                if (!removeUnknown) {
                    out.append(src, idx1, idx2 + end.length());
                }
            } else {
                out.append(escapeQuote ? value.replace("'", "''") : value);
            }
            from = idx2 + end.length();
        }
    }

    public static String ConvertString(String src, Properties prop, String start, String end, boolean removeUnknown, boolean escapeQuote) {
        StringBuffer out = new StringBuffer(src.length() + 64);
        ConvertString(out, src, prop, start, end, removeUnknown, escapeQuote);
        return out.toString();
    }

    public static String exToString(Throwable e) {
        StringWriter buffer = new StringWriter();
        e.printStackTrace(new PrintWriter(buffer));
        return buffer.toString();
    }

    public static String exToString(String title, Throwable e) {
        return title.concat(" ").concat(exToString(e));
    }
}
