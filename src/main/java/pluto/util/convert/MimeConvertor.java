/*
 * Turns strings into MIME-encoded body text or RFC 2047 header words, choosing BASE64,
 * quoted-printable, uuencode or no encoding by a short type code. getMimeText fills a pooled byte
 * buffer through putHeaderToStream or putMimeToStream, then decodes it with mimeCharset.
 * putSubjectToStream splits long subjects into folded chunks and encodes each chunk as its own
 * header word. For a mimeCharset named in JIS_CONVERT, putHeaderToStream runs the source bytes
 * through sjis2jis before encoding. None of the stream methods closes the stream it is given.
 */
package pluto.util.convert;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.BASE64EncodeOutputStream;
import pluto.io.QPEncodeOutputStream;
import pluto.io.UUEncodeOutputStream;
import pluto.io.eMsByteArrayOutputStream;

public class MimeConvertor {
    private static final Logger log = LoggerFactory.getLogger(MimeConvertor.class);

    /**
     * Characters per subject chunk in putSubjectToStream: 15 when each chunk is BASE64-encoded, 30
     * when it is written as is.
     */
    public static final int ENCODE_SUBJECT_HEADER_SPLIT_LIMIT = 15;
    public static final int NORMAL_SUBJECT_HEADER_SPLIT_LIMIT = 30;

    private static final String JIS_CONVERT = " SJIS ISO-2022-JP ";
    private static final byte[] JIS_ESC = { (byte)0x1B, (byte)0x28, (byte)0x42, (byte)0x1B, (byte)0x24, (byte)0x42, (byte)0x1B, (byte)0x28,
        (byte)0x49 };

    private static final int EQUAL = '=';
    private static final int QUESTION = '?';
    private static final int BASE64_OUT = 'B';
    private static final int QP_OUT = 'Q';
    
    public final static String getMimeText(String src, String baseCharset, String mimeCharset, short type, boolean header) throws Exception {
        eMsByteArrayOutputStream out = null;

        try {

            // The buffer comes from a shared pool and goes back in finally. The result string is
            // built before that, so nothing reads the buffer after it is recycled.
            out = eMsByteArrayOutputStream.getInstance();
            if (header) {
                putHeaderToStream(out, src, baseCharset, mimeCharset, type);
            } else {
                putMimeToStream(out, src, baseCharset, mimeCharset, type);
            }

            // Decoded with mimeCharset even in the header case, where the text bytes were produced
            // with baseCharset.
            return out.toString(mimeCharset);
        } catch (Exception e) {
            throw e;
        } finally {
            eMsByteArrayOutputStream.recycleInstance(out);
        }
    }

    // type: 1 = BASE64, 2 = quoted-printable, 3 = uuencode, anything else = written as is
    public final static void putMimeToStream(OutputStream out, String src, String baseCharset, String mimeCharset, short type) throws Exception {
        OutputStream ENC_STREAM = null;
        switch (type) {
            case 1:
                ENC_STREAM = new BASE64EncodeOutputStream(out);
                break;
            case 2:
                ENC_STREAM = new QPEncodeOutputStream(out, 1024);
                break;
            case 3:
                ENC_STREAM = new UUEncodeOutputStream(out);
                break;
            default:
                ENC_STREAM = out;
                break;
        }

        ENC_STREAM.write(src.getBytes(mimeCharset));
        // The encoder is flushed first and then out, but neither is closed, so the caller can keep
        // writing to out.
        ENC_STREAM.flush();
        out.flush();
    }

    // type: 1 = "=?charset?B?...?=", 2 = "=?charset?Q?...?=", anything else = written as is
    public final static void putHeaderToStream(OutputStream out, String src, String baseCharset, String mimeCharset, short type) throws Exception {
        OutputStream ENC_STREAM = null;

        switch (type) {
            case 1:
                out.write(EQUAL);
                out.write(QUESTION);
                // The charset name is written in the platform default charset, giving the prefix
                // =?charset?B? ahead of the encoded text.
                out.write(mimeCharset.getBytes());
                out.write(QUESTION);
                out.write(BASE64_OUT);
                out.write(QUESTION);
                ENC_STREAM = new BASE64EncodeOutputStream(out, 1024);
                break;
            case 2:
                out.write(EQUAL);
                out.write(QUESTION);
                out.write(mimeCharset.getBytes());
                out.write(QUESTION);
                out.write(QP_OUT);
                out.write(QUESTION);
                ENC_STREAM = new QPEncodeOutputStream(out, 1024);
                break;
            default:
                ENC_STREAM = out;
                break;
        }

        // Matches when the upper-cased name appears in JIS_CONVERT after index 0. The leading
        // space puts SJIS at index 1, so both SJIS and ISO-2022-JP pass.
        if (JIS_CONVERT.indexOf(mimeCharset.toUpperCase()) > 0) {
            if (log.isDebugEnabled()) log.debug("convert jis:" + src);
            sjis2jis(src.getBytes(baseCharset), ENC_STREAM);
        } else {
            if (log.isDebugEnabled()) log.debug("normal split");
            // Header text is taken as baseCharset bytes, whereas putMimeToStream uses mimeCharset.
            ENC_STREAM.write(src.getBytes(baseCharset));
        }
        // Flushing here makes everything written through the encoder reach out before the closing
        // ?= is appended.
        ENC_STREAM.flush();

        switch (type) {
            case 1:
            case 2:
                out.write(QUESTION);
                out.write(EQUAL);
                break;
            default:
                break;
        }

        out.flush();
    }

    public final static void putSubjectToStream(OutputStream out, String src, String baseCharset, String mimeCharset, boolean encode) throws Exception {
        // Splits by characters, not bytes. With encode true, a 40-character subject gives chunks
        // 0-15, 15-30 and 30-40, and each chunk after the first is preceded by CRLF and a space.
        // Type 4 falls to the default branch of putHeaderToStream, so unencoded chunks are written
        // as is.
        int limit = encode ? ENCODE_SUBJECT_HEADER_SPLIT_LIMIT : NORMAL_SUBJECT_HEADER_SPLIT_LIMIT;
        int length = src.length();
        if (length > limit) {
            String target;
            for (int idx = 0; idx < length; idx += limit) {
                // The last chunk takes whatever remains, so it can be shorter than limit.
                target = (idx + limit < length) ? src.substring(idx, idx + limit) : src.substring(idx);
                if (idx > 0) {
                    out.write("\r\n ".getBytes());
                }
                putHeaderToStream(out, target, baseCharset, mimeCharset, encode ? (short) 1 : (short) 4);
            }
        } else {
            putHeaderToStream(out, src, baseCharset, mimeCharset, encode ? (short) 1 : (short) 4);
        }

    }

    // Converts Shift_JIS bytes to JIS, inserting the escape sequences for each character set switch
    public static void sjis2jis(byte b[], OutputStream out) throws Exception {

        // mode is the current character set: 0 for bytes below 128 (the start state), 1 for two-byte
        // characters, 2 for bytes 161 to 223. An escape is written only when the mode changes.
        int b1 = 0, b2 = 0;
        int n = b.length;
        int mode = 0;

        for (int i = 0; i < n; i++) {

            // Maps the signed byte to 0..255; for example, -126 becomes 130.
            b1 = (b[i] < 0) ? (b[i] + 256) : b[i];

            if ((161 <= b1) && (b1 <= 223)) {

                if (mode != 2) {
                    mode = 2;
                    if (log.isDebugEnabled()) System.out.print("/");
                    out.write(JIS_ESC[6]);
                    out.write(JIS_ESC[7]);
                    out.write(JIS_ESC[8]);
                }

                // A single-byte character in 161 to 223 is written minus 0x80; for example, 0xB1
                // becomes 0x31.
                out.write(b1 - 0x80);

            } else if (b1 >= 128) {

                if (mode != 1) {
                    mode = 1;
                    if (log.isDebugEnabled()) System.out.print("-");
                    out.write(JIS_ESC[3]);
                    out.write(JIS_ESC[4]);
                    out.write(JIS_ESC[5]);
                }

                // Any other byte of 128 or more is a lead byte. The next byte is read as its pair
                // and i skips past it, so the input must supply that second byte.
                b2 = (b[i + 1] < 0) ? (b[i + 1] + 256) : b[i + 1];

                // Worked case with lead 0x82 and trail 0xA0: doubling gives 0x104, which is below
                // 0x13f. The trail is not below 0x9f, so b1 becomes 0x104 - 0xe0 = 0x24 and b2
                // becomes 0xA0 - 0x7e = 0x22.
                b1 = b1 << 1;

                if (b2 < 0x9f) {
                    if (b1 < 0x13f)
                        b1 -= 0xe1;
                    else
                        b1 -= 0x61;
                    if (b2 > 0x7e)
                        b2 -= 0x20;
                    else
                        b2 -= 0x1f;
                } else {
                    if (b1 < 0x13f)
                        b1 -= 0xe0;
                    else
                        b1 -= 0x60;
                    b2 -= 0x7e;
                }

                out.write(b1);
                out.write(b2);
                i += 1;
            } else {
                if (mode != 0) {
                    mode = 0;
                    if (log.isDebugEnabled()) System.out.print("\\");
                    out.write(JIS_ESC[0]);
                    out.write(JIS_ESC[1]);
                    out.write(JIS_ESC[2]);
                }

                out.write(b1);
            }
        }

        // Output always ends back in mode 0, using JIS_ESC indices 0 to 2. Input that already ends
        // in that mode gets no trailing escape.
        if (mode != 0) {
            if (log.isDebugEnabled()) System.out.print("*");
            out.write(JIS_ESC[0]);
            out.write(JIS_ESC[1]);
            out.write(JIS_ESC[2]);
        }
    }
}
