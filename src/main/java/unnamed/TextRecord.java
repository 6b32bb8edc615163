/*
 * Holds three strings taken from constructor arguments, with any null replaced by an empty string,
 * so the fields are never null.
 */
package unnamed;

public final class TextRecord {
    public final String code;
    public final String confirmCode;
    public final String masked;

    public TextRecord(long timestamp, String source, String sender, String body) {
        if (source == null) {
            source = "";
        }
        // code comes from source, confirmCode from sender and masked from body.
        code = source;
        confirmCode = sender == null ? "" : sender;
        masked = body == null ? "" : body;
    }
}
