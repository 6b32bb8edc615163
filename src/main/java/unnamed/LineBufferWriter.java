/*
 * Writer that collects characters into a buffer, clearing it at each newline and on flush or
 * close. Because the base Writer routes String and char writes through write(char[], int, int),
 * every character passes through that loop; a newline itself is never stored.
 */
package unnamed;

import java.io.Writer;

public final class LineBufferWriter extends Writer {
    /**
     * Holds only the current partial line; the 128 is an initial capacity, not a limit.
     */
    public final StringBuilder buffer = new StringBuilder(128);

    @Override
    public final void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char c = cbuf[off + i];
            if (c == '\n') {
                flushLine();
            } else {
                buffer.append(c);
            }
        }
    }

    @Override
    public final void flush() {
        flushLine();
    }

    @Override
    public final void close() {
        flushLine();
    }

    // The completed line is discarded
    public final void flushLine() {
        if (buffer.length() > 0) { buffer.toString(); buffer.delete(0, buffer.length()); }
    }
}
