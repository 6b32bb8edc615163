/*
 * Builds the framed byte chunks for a request sent to a reader and checks six-hex-digit reader
 * identifiers. buildApduChunks puts the request byte in front of the body, appends a 16-bit
 * additive checksum, then splits the frame into chunks that each start with a header byte.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class ApduConstants {
    public static final byte[] IDENTIFIER_REQUEST = {(byte) -32, (byte) -112, 0};
    /**
     * Captures the six hex digits that end the input; with find(), a longer hex run yields only
     * its last six.
     */
    public static final Pattern IDENTIFIER_PATTERN =
            Pattern.compile("([0-9A-Fa-f]{6})$");

    public static List<byte[]> buildApduChunks(byte[] serviceRequest, int request, int chunkSize) {
        // Rejects a request byte outside 0..255, a null body, and a body shorter than 4 or longer
        // than 65536 bytes.
        if (request < 0x00 || request > 0xff
                || serviceRequest == null
                || serviceRequest.length < 4 || serviceRequest.length > 0x10000) {
            throw new IllegalArgumentException("9eSIM APDU length");
        }
        // chunkSize is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
        int size = Math.max(1, Math.min(100, chunkSize));
        byte[] payload = new byte[serviceRequest.length + 1];
        payload[0] = (byte) request;
        System.arraycopy(serviceRequest, 0, payload, 1, serviceRequest.length);
        // 16-bit additive checksum appended big-endian after the payload
        int checksum = 0;
        // Masking with 0xff adds each byte as 0..255, and the sum wraps at 16 bits; for example,
        // bytes 0x01 and 0xFF sum to 0x0100.
        for (byte value : payload) checksum = (checksum + (value & 0xff)) & 0xffff;
        byte[] request1 = new byte[payload.length + 2];
        System.arraycopy(payload, 0, request1, 0, payload.length);
        request1[request1.length - 2] = (byte) (checksum >>> 8);
        request1[request1.length - 1] = (byte) checksum;
        List<byte[]> chunks = new ArrayList<>((request1.length + size - 1) / size);
        // Example: a 4-byte body with request 0x01 and chunkSize 3 gives a 7-byte frame, sent as
        // 3, 3 and 1 bytes under headers 0x00, 0x01 and 0x22. Indices wrap every 32 chunks.
        for (int offset = 0, index = 0; offset < request1.length; index++) {
            int length = Math.min(size, request1.length - offset);
            boolean last = offset + length == request1.length;
            byte[] chunk = new byte[length + 1];
            // header byte: 0x20 marks the last chunk, low 5 bits carry the chunk index
            chunk[0] = (byte) ((last ? 0x20 : 0) | (index & 0x1f));
            System.arraycopy(request1, offset, chunk, 1, length);
            chunks.add(chunk);
            offset += size;
        }
        return Collections.unmodifiableList(chunks);
    }

    public static String normalizeReaderId(String value) {
        String readerId = value.trim().toLowerCase(Locale.ROOT);
        if (!readerId.matches("[0-9a-f]{6}"))
            throw new IllegalArgumentException("9eSIM reader identifier unavailable");
        return readerId;
    }
}
