/*
 * Splits outgoing APDUs into numbered frames and reassembles incoming data in two formats. split
 * is static and keeps no state. feedSegment rebuilds frames that carry a count and a 1-based
 * index. feedPacket rebuilds packets that have a 5-bit sequence, a final flag, a leading
 * transaction id and a trailing 16-bit sum. Both feed methods share buffer, sequence and complete,
 * so one instance should handle only one kind of stream at a time, and getResponse reads what
 * feedSegment completed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class ResponseAssembler {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public int sequence;
    public int transactionId;
    public boolean complete;

    public ResponseAssembler() {
        sequence = 1;
    }

    public ResponseAssembler(int transactionId) {
        // Only ids that fit in one unsigned byte are accepted, since feedPacket compares them with
        // the first data byte. sequence stays 0 here, so the first packet must use sequence 0.
        if (transactionId < 0 || transactionId > 255) {
            throw new IllegalArgumentException("transaction id");
        }
        this.transactionId = transactionId;
    }

    // Chunk and split an APDU request into frames, each prefixed with the frame count and its 1-based index
    public static ArrayList<byte[]> split(int maxChunkLen, final byte[] apdu) {
        // APDUs of 4 to 4590 bytes are accepted.
        if (apdu.length < 4 || apdu.length > 4590) {
            throw new IllegalArgumentException("APDU length");
        }

        // The chunk size is clamped to 18..242. With chunk 18, the 4590-byte maximum gives exactly
        // 255 frames, so the count always fits in one byte.
        maxChunkLen = Math.max(18, Math.min(242, maxChunkLen));
        // Ceiling division: a 250-byte APDU with chunk 242 gives 2 frames, carrying 242 and 8
        // bytes, each behind a 2-byte header.
        int total = (apdu.length + maxChunkLen - 1) / maxChunkLen;
        final ArrayList<byte[]> frames = new ArrayList<byte[]>(total);

        for (int seq = 1; seq <= total; seq++) {
            int pos = (seq - 1) * maxChunkLen;
            int chunkLen = Math.min(maxChunkLen, apdu.length - pos);
            
            final byte[] frame = new byte[2 + chunkLen];
            // Both header bytes are unsigned counts starting at 1, and feedSegment reads them back
            // with & 0xFF.
            frame[0] = (byte)total;
            frame[1] = (byte)seq;
            
            System.arraycopy(apdu, pos, frame, 2, chunkLen);
            frames.add(frame);
        }
        return frames;
    }

    // Collects packets whose header byte carries a 5-bit sequence and a final-packet flag; once the
    // final packet arrives, verifies the trailing 16-bit sum and the leading transaction id and
    // returns the payload between them. Returns null while more packets are expected.
    public byte[] feedPacket(final byte[] packet) {
        // Packets that arrive after completion, or that are shorter than 2 or longer than 101
        // bytes, are ignored.
        if (!complete && packet.length >= 2 && packet.length <= 101) {
            final byte header = packet[0];
            // The top two header bits must be zero; bit 0x20 marks the final packet, and the low 5
            // bits hold the sequence.
            if ((header & 0xC0) != 0) {
                return null;
            }
            int seq = header & 0x1F;
            int expected = sequence & 0x1F;
            // Only the expected sequence, compared modulo 32, continues the stream. A sequence 0
            // arriving when another value was expected restarts the stream from scratch, and any
            // other mismatch is dropped.
            if (seq != expected) {
                if (seq != 0 || expected == 0) {
                    return null;
                }
                buffer.reset();
                sequence = 0;
            }
            // The header byte is dropped, and the rest of the packet is appended.
            buffer.write(packet, 1, packet.length - 1);
            sequence++;
            // Going over the limit discards everything and waits for a new stream that starts at
            // sequence 0.
            if (buffer.size() > 65541) {
                buffer.reset();
                sequence = 0;
                return null;
            }
            if ((header & 0x20) == 0) {
                return null;
            }
            complete = true;
            final byte[] data = buffer.toByteArray();
            // Data shorter than 5 bytes falls through to the mismatch exception.
            if (data.length >= 5) {
                final int checksumOffset = data.length - 2;
                final byte[] headerBytes = ApduUtil.HEADER_BYTES;
                int sum = 0;
                // The sum covers every byte before the last two and wraps at 16 bits. Example: 07
                // 90 00 00 97 sums to 0x97, matches the big-endian trailer 0x0097, and yields the
                // payload 90 00.
                for (int i = 0; i < checksumOffset; i++) {
                    sum = (sum + (data[i] & 0xFF)) & 0xFFFF;
                }
                final int receivedChecksum = ((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF);
                if (sum == receivedChecksum) {
                    // A valid packet with a different transaction id is discarded quietly and the
                    // assembler reopens, whereas a bad checksum throws.
                    if ((data[0] & 0xFF) != transactionId) {
                        buffer.reset();
                        sequence = 0;
                        complete = false;
                        return null;
                    }
                    final int payloadLen = data.length - 3;
                    final byte[] payload = new byte[payloadLen];
                    System.arraycopy(data, 1, payload, 0, payloadLen);
                    return payload;
                }
            }
            // The state is reset before throwing, so the next stream can start at sequence 0.
            buffer.reset();
            sequence = 0;
            throw new IllegalStateException("9eSIM checksum mismatch");
        }
        return null;
    }

    // Re-assemble received frame segments that carry the frame count and a 1-based index
    public boolean feedSegment(final byte[] rawData) {
        if (rawData == null || rawData.length < 2 || rawData.length > 512) {
            return false;
        }

        // In this format, transactionId holds the frame count and sequence holds the next index
        // expected.
        int total = rawData[0] & 0xFF;
        int seq = rawData[1] & 0xFF;

        // Protocol: seq must be in range 1 to total
        if (total == 0 || seq == 0 || seq > total) {
            return false;
        }

        // Index 1 always restarts the response, discarding any partial data.
        if (seq == 1) {
            buffer.reset();
            transactionId = total;
            sequence = 2;
            complete = false;
        } else if (complete || transactionId == 0 || total != transactionId || seq != sequence) {
            return false;
        } else {
            sequence++;
        }

        if (rawData.length > 2) {
            buffer.write(rawData, 2, rawData.length - 2);
        }

        // The cap matches split's maximum APDU length, and going over it resets everything.
        if (buffer.size() > 4590) {
            buffer.reset();
            transactionId = 0;
            sequence = 1;
            complete = false;
            return false;
        }

        // The response is complete once the index equals the count: a 3-frame response returns
        // true only on the frame with index 3.
        complete = (seq == transactionId);
        return complete;
    }

    // Returns the assembled segments once all of them have arrived
    public byte[] getResponse() {
        // At least 2 bytes are required, so a complete but shorter response still throws.
        if (complete && buffer.size() >= 2) {
            return buffer.toByteArray();
        }
        throw new IllegalStateException("BLE response incomplete");
    }
}
