/*
 * A value holding content text, a source string and a validity flag. Note that the constructor
 * takes source before valid.
 */
package unnamed;

public final class QrResult {
    public final String content;
    public final boolean valid;
    public final String source;

    public QrResult(String content, String source, boolean valid) {
        this.content = content;
        this.valid = valid;
        this.source = source;
    }
}
