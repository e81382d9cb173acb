package pluto.util;

public class StringUtil {
    /**
     * The part after the last '@', or null when there is none.
     */
    public static String getDomain(String email) {
        if (email == null) {
            return null;
        }
        int idx = email.lastIndexOf('@');
        if (idx < 0 || idx == email.length() - 1) {
            return null;
        }
        return email.substring(idx + 1).trim();
    }

    /**
     * True when a decrypted value is unusable: null or blank.
     */
    public static boolean isError(String value) {
        return isNull(value);
    }

    public static boolean isNull(String value) {
        return value == null || value.trim().length() == 0;
    }
}
