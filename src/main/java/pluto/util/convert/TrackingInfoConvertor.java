/*
 * Builds and reads BASE64 tracking tokens in which each value carries a KEY= prefix such as
 * POST_ID= or M_ID=, so the decoded text names its own field.
 */
package pluto.util.convert;

import pluto.log.Log;

public class TrackingInfoConvertor implements Log {

    private static final String PREFIX_TR_MAIL_ID           = "POST_ID".concat("=");
    private static final String PREFIX_TR_MEMBER_ID         = "M_ID".concat("=");
    private static final String PREFIX_TR_CLOSE             = "TC".concat("=");
    private static final String PREFIX_TR_CID               = "CID".concat("=");
    private static final String PREFIX_TR_KIND              = "KIND".concat("=");
    private static final String PREFIX_TR_SEND_TYPE         = "STYPE".concat("=");
    private static final String PREFIX_TR_LOG_LIST_TABLE    = "LIST_TABLE".concat("=");

    public static final String encode(String s) {
        return BASE64.encode(s);
    }

    /**
     * Returns the decoded text only if it contains '='. A value that decodes to text without one,
     * or that throws while decoding, comes back unchanged, so plain values pass through.
     */
    public static final String decode(String s) {
        String result = "";
        try {
            result = BASE64.decode(s);
            if(result.indexOf("=")<0) {
                result = s;
            }
        } catch (Exception e) {
            result = s;
        }
        return result;
    }

    /**
     * For example, enc_MAIL_ID("7") encodes the string POST_ID=7; the other enc_ methods work the
     * same way with their own prefixes.
     */
    public static final String enc_MAIL_ID(String s) {
        return BASE64.encode(PREFIX_TR_MAIL_ID.concat(s));
    }

    public static final String enc_MEMBER_ID(String s) {
        return BASE64.encode(PREFIX_TR_MEMBER_ID.concat(s));
    }

    public static final String enc_CLOSE(String s) {
        return BASE64.encode(PREFIX_TR_CLOSE.concat(s));
    }

    public static final String enc_CID(String s) {
        return BASE64.encode(PREFIX_TR_CID.concat(s));
    }

    public static final String enc_KIND(String s) {
        return BASE64.encode(PREFIX_TR_KIND.concat(s));
    }

    public static final String enc_SEND_TYPE(String s) {
        return BASE64.encode(PREFIX_TR_SEND_TYPE.concat(s));
    }
    public static final String enc_LIST_TABLE(String s) {
        return BASE64.encode(PREFIX_TR_LOG_LIST_TABLE.concat(s));
    }

}
