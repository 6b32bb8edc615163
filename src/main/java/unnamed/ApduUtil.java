/*
 * Helpers for card reader commands. One checks that a reader id is six hex digits. The other
 * splits a command into small indexed frames that end with a checksum.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class ApduUtil {

    /**
     * Captures the last six hex digits at the end of a string.
     */
    public static final Pattern READER_ID_PATTERN = Pattern.compile("([0-9A-Fa-f]{6})$");

    public static final byte[] HEADER_BYTES = {(byte) 0xe0, (byte) 0x90, 0x00};

    public static String normalizeReaderId(String value) {
        // Trimmed and lowercased, so " 0A1B2C " becomes "0a1b2c". Anything other than exactly six
        // hex digits throws.
        String trim = value.trim().toLowerCase(Locale.ROOT);
        if (!trim.matches("[0-9a-f]{6}")) {
            throw new IllegalArgumentException("9eSIM reader identifier unavailable");
        }
        return trim;
    }

    /**
     * Prefixes the APDU with {@code cla}, appends a 16-bit sum checksum and splits the result
     * into frames whose first byte holds the frame index and, on the last frame, the 0x20 flag.
     */
    public static List chunkApdu(byte[] apdu, int cla, int maxFrameSize) {
        // The APDU must be 4 to 65536 bytes long, and cla must fit in one unsigned byte.
        if (cla < 0 || cla > 255 || apdu == null || apdu.length < 4 || apdu.length > 65536) {
            throw new IllegalArgumentException("9eSIM APDU length");
        }

        // Frame payload is clamped to 1 to 100 bytes, so a zero or negative maxFrameSize gives
        // 1-byte frames.
        int frameSize = Math.max(1, Math.min(100, maxFrameSize));
        byte[] framed = new byte[apdu.length + 1];
        framed[0] = (byte) cla;
        System.arraycopy(apdu, 0, framed, 1, apdu.length);

        int checksum = 0;
        for (int i = 0; i < framed.length; i++) {
            // The checksum is the sum of the bytes of cla plus the APDU, mod 65536. It is stored
            // big-endian after the data.
            checksum = (checksum + (framed[i] & 0xff)) & 0xffff;
        }
        byte[] packet = new byte[framed.length + 2];
        System.arraycopy(framed, 0, packet, 0, framed.length);
        packet[framed.length] = (byte) (checksum >>> 8);
        packet[framed.length + 1] = (byte) checksum;

        ArrayList chunks = new ArrayList((packet.length + frameSize - 1) / frameSize);
        int offset = 0;
        // Example: a 10-byte APDU gives a 13-byte packet. With frameSize 5 that makes frames of 5,
        // 5 and 3 payload bytes, headed 0x00, 0x01 and 0x22.
        for (int index = 0; offset < packet.length; index++) {
            int length = Math.min(frameSize, packet.length - offset);
            boolean last = offset + length == packet.length;
            byte[] frame = new byte[length + 1];
            // Only 5 bits are kept, so the index wraps after 32 frames.
            frame[0] = (byte) ((last ? 0x20 : 0) | (index & 0x1f));
            System.arraycopy(packet, offset, frame, 1, length);
            chunks.add(frame);
            offset += frameSize;
        }
        return Collections.unmodifiableList((List) chunks);
    }
}
