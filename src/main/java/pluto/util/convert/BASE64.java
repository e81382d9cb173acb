package pluto.util.convert;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * BASE64 (RFC 2045 alphabet, "=" padding) of UTF-8 text, and the 4-to-3 group step of
 * BASE64DecodeOutputStream.
 */
public class BASE64 {
    public final static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** One line, no line breaks. */
    public static String encode(String src) {
        return Base64.getEncoder().encodeToString(src.getBytes(StandardCharsets.UTF_8));
    }

    /** Throws IllegalArgumentException when src is not BASE64 text; line breaks are skipped. */
    public static String decode(String src) {
        return new String(Base64.getDecoder().decode(src.replace("\r", "").replace("\n", "").trim()), StandardCharsets.UTF_8);
    }

    /**
     * Decodes one group of four characters of src into target; "=" ends the group early. Returns the
     * number of bytes written to target.
     */
    public static int decode_sep(byte[] src, byte[] target) throws IOException {
        int bits = 0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (src[i] == '=') {
                break;
            }
            int value = ALPHABET.indexOf(src[i]);
            if (value < 0) {
                throw new IOException("not BASE64: " + (char) src[i]);
            }
            bits = (bits << 6) | value;
            count++;
        }
        if (count < 2) {
            return 0;
        }
        bits = bits << (6 * (4 - count));
        int bytes = count - 1;
        for (int i = 0; i < bytes; i++) {
            target[i] = (byte) (bits >> (16 - 8 * i));
        }
        return bytes;
    }
}
