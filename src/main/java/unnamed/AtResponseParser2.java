/*
 * Accumulates raw AT response bytes and sets parser to OK or ERROR on the first final result line,
 * leaving it at ONGOING while the response is incomplete.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Collects an AT response as it arrives and records whether its final
 * result line was OK or an error.
 */
public final class AtResponseParser2 {

	private static final int LIMIT = 128 * 1024;
	private static final int ONGOING = 0;
	private static final int OK = 1;
	private static final int ERROR = -1;
	public final ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
	public final StringBuilder lineBuffer = new StringBuilder();
	public int parser = ONGOING;

	public void feed(int n, byte[] data) {
		// The check runs before writing, so a chunk that would pass 131072 bytes in total is
		// rejected whole.
		if (rawBytes.size() + n > LIMIT) {
			throw new IllegalStateException("AT response exceeds limit");
		}
		rawBytes.write(data, 0, n);
		// Once a result is set, later bytes are still stored but no longer parsed.
		for (int i = 0; i < n && parser == ONGOING; i++) {
			char c = (char) (data[i] & 0xFF);
			// CR and LF each end a line, so CRLF also yields an empty line, which matches nothing.
			if (c == '\r' || c == '\n') {
				String line = lineBuffer.toString();
				lineBuffer.setLength(0);
				if (line.equals("OK")) {
					parser = OK;
				} else if (line.equals("ERROR")
						|| line.startsWith("+CME ERROR:")
						|| line.startsWith("+CMS ERROR:")) {
					parser = ERROR;
				}
			} else {
				lineBuffer.append(c);
			}
		}
	}
}
