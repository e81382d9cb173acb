/*
 * encodeToBuffer appends one escaped field to a caller's buffer, and decode turns each backslash
 * pair back into its character.
 */
package pluto.util.convert;

/**
 * Field escaping for delimited log lines: DELIM, "\", CR and LF inside a field become "\d", "\\",
 * "\r" and "\n", so an escaped field never holds the raw delimiter or a line break.
 */
public class DelimConvertor {
    public static final String DELIM = "|";

    public static void encodeToBuffer(StringBuffer buffer, String src) {
        // A null field appends nothing, so it encodes exactly like an empty one.
        if (src == null) {
            return;
        }
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            switch (c) {
                // Escaping the backslash keeps decode unambiguous: a source "\d" is written "\\d"
                // and decodes back to "\d", not "|".
                case '\\':
                    buffer.append("\\\\");
                    break;
                case '|':
                    buffer.append("\\d");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                default:
                    buffer.append(c);
            }
        }
    }

    public static String decode(String src) {
        // With no backslash there is nothing to undo, so the same string is returned uncopied.
        if (src == null || src.indexOf('\\') < 0) {
            return src;
        }
        StringBuffer buffer = new StringBuffer(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // A lone backslash at the very end has no pair and is kept as is.
            if (c != '\\' || i + 1 == src.length()) {
                buffer.append(c);
                continue;
            }
            char n = src.charAt(++i);
            switch (n) {
                case 'd':
                    buffer.append('|');
                    break;
                case 'r':
                    buffer.append('\r');
                    break;
                case 'n':
                    buffer.append('\n');
                    break;
                // Covers "\\" to "\" and any unknown pair, which drops the backslash, e.g. "\x"
                // decodes to "x".
                default:
                    buffer.append(n);
            }
        }
        return buffer.toString();
    }
}
