/*
 * One parsed block of a help document: its kind, its text, the anchor of a level-two heading
 * (null otherwise), the marker of a numbered item such as "2." (null otherwise) and the nesting
 * level of a list item (0 or 1).
 */
package unnamed;

public final class MarkdownBlock {
    public final BlockType type;
    public final String text;
    public final String anchor;
    public final String marker;
    public final int indent;

    public MarkdownBlock(BlockType type, String text, String anchor, String marker, int indent) {
        this.type = type;
        this.text = text;
        this.anchor = anchor;
        this.marker = marker;
        this.indent = indent;
    }
}
