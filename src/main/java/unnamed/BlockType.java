/*
 * Names the block kinds: three heading levels, lists, quote, code, divider, paragraph.
 */
package unnamed;

public enum BlockType {
    H1,
    H2,
    H3,
    BULLET,
    NUMBERED,
    QUOTE,
    CODE,
    DIVIDER,
    PARAGRAPH
}
