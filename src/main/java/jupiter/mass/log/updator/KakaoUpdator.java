package jupiter.mass.log.updator;

/**
 * Parent of the Kakao result updators: fills the table-name marks of their queries.
 */
public class KakaoUpdator {
    public KakaoUpdator() {
    }

    /**
     * Replaces every open + key + close mark (e.g. @{LIST_TABLE}) in the query with the value.
     */
    public String ppsParseSQL(String query, String key, String value, String open, String close) {
        return query.replace(open.concat(key).concat(close), value);
    }
}
