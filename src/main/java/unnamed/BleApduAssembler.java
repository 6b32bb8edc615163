/*
 * Splits outgoing APDUs into numbered fragments and rebuilds incoming responses, using one of two
 * framings. fragment and acceptFragment share a 2-byte header of total count and 1-based sequence
 * number with up to 18 data bytes per fragment. reassemble uses a 1-byte header with a 5-bit
 * sequence and a final flag, then checks a trailing 16-bit sum. Both readers share buffer,
 * expectedCommand, nextSeq and complete, so one instance should serve one framing at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Splits APDUs into numbered BLE fragments and reassembles fragmented responses.
 */
public final class BleApduAssembler {
    /**
     * Size cap applied both to APDUs passed to fragment and to the data acceptFragment collects.
     */
    private static final int MAX_APDU_BYTES = 4590;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public int expectedCommand;
    public int nextSeq;
    public boolean complete;

    /**
     * With expectedCommand 0 and nextSeq 1, acceptFragment accepts nothing until a seq-1 fragment
     * arrives.
     */
    public BleApduAssembler() {
        this.nextSeq = 1;
    }

    /**
     * nextSeq stays 0, so reassemble expects its first chunk to carry sequence 0. The value is
     * later compared with the first byte of the assembled message.
     */
    public BleApduAssembler(int command) {
        if (command < 0 || command > 0xFF) {
            throw new IllegalArgumentException("transaction id");
        }
        this.expectedCommand = command;
    }

    // Each fragment: [total count][sequence number, 1-based][up to 18 data bytes]
    public static ArrayList<byte[]> fragment(byte[] apdu) {
        if (apdu.length < 4 || apdu.length > MAX_APDU_BYTES) {
            throw new IllegalArgumentException("APDU length");
        }
        // This is ceiling division by 18. A 40-byte APDU gives (40+17)/18 = 3 fragments carrying
        // 18, 18 and 4 data bytes, so the fragments are 20, 20 and 6 bytes long.
        int total = (apdu.length + 17) / 18;
        ArrayList<byte[]> chunks = new ArrayList<>();
        for (int seq = 1; seq <= total; ++seq) {
            int offset = (seq - 1) * 18;
            int length = Math.min(18, apdu.length - offset);
            byte[] chunk = new byte[2 + length];
            chunk[0] = (byte)total;
            chunk[1] = (byte)seq;
            System.arraycopy(apdu, offset, chunk, 2, length);
            chunks.add(chunk);
        }
        return chunks;
    }

    public boolean acceptFragment(byte[] fragment) {
        // The minimum of 3 guarantees at least one data byte after the 2-byte header.
        if (fragment == null || fragment.length < 3 || fragment.length > 512) return false;
        int command = fragment[0] & 0xFF;
        int seq = fragment[1] & 0xFF;
        // Byte 0 holds the total fragment count, so a sequence number above it is invalid.
        if (command == 0 || seq > command) return false;
        // A seq-1 fragment always starts over and discards any partial message.
        if (seq == 1) {
            this.buffer.reset();
            this.expectedCommand = command;
            this.nextSeq = 2;
            this.complete = false;
        } else {
            // A fragment that is out of order, belongs to another count or arrives after
            // completion is rejected without changing state.
            if (this.complete || this.expectedCommand == 0 || command != this.expectedCommand || seq != this.nextSeq) return false;
            ++this.nextSeq;
        }
        this.buffer.write(fragment, 2, fragment.length - 2);
        // On overflow all state is cleared, so assembly can resume only with a new seq-1 fragment.
        if (this.buffer.size() > MAX_APDU_BYTES) {
            this.buffer.reset();
            this.expectedCommand = 0;
            this.nextSeq = 1;
            this.complete = false;
            return false;
        }
        // Returns true only for the fragment whose sequence equals the total count.
        this.complete = seq == this.expectedCommand;
        return this.complete;
    }

    public byte[] takeResponse() {
        // The buffer is not cleared here, so repeated calls return the same bytes until a new
        // seq-1 fragment arrives.
        if (!this.complete || this.buffer.size() < 2) {
            throw new IllegalStateException("BLE response incomplete");
        }
        return this.buffer.toByteArray();
    }

    // Header byte: 5-bit sequence number and a final-fragment flag (0x20); the assembled
    // message is [command][payload][16-bit sum of all preceding bytes].
    public byte[] reassemble(byte[] chunk) {
        if (this.complete || chunk.length < 2 || chunk.length > 101) return null;
        int header = chunk[0] & 0xFF;
        // A header with either of its top two bits set is rejected.
        if ((header & 0xC0) != 0) {
            return null;
        }
        int seq = header & 0x1F;
        // The expected sequence wraps every 32 chunks, so chunk 33 must carry sequence 0 again.
        int expectedSeq = this.nextSeq & 0x1F;
        if (seq != expectedSeq) {
            // Sequence 0 in the middle of a message restarts assembly. nextSeq becomes 1 after the
            // increment below.
            if (seq == 0 && expectedSeq != 0) {
                this.buffer.reset();
                this.nextSeq = 0;
            } else {
                return null;
            }
        }
        this.buffer.write(chunk, 1, chunk.length - 1);
        ++this.nextSeq;
        if (this.buffer.size() > 65541) {
            this.buffer.reset();
            this.nextSeq = 0;
            return null;
        }
        // Chunks without the 0x20 final flag only accumulate data and return null.
        if ((header & 0x20) == 0) return null;
        this.complete = true;
        byte[] complete = this.buffer.toByteArray();
        // Five bytes is the smallest message holding a command byte, two payload bytes and the
        // 2-byte checksum.
        if (complete.length < 5) {
            this.buffer.reset();
            this.nextSeq = 0;
            this.complete = false;
            throw new IllegalStateException("9eSIM checksum mismatch");
        }
        // The trailer is big-endian. For the bytes 01 90 00 the sum is 0x91, so a valid trailer is
        // 00 91.
        int checksum = (complete[complete.length - 2] & 0xFF) << 8 | complete[complete.length - 1] & 0xFF;
        int actual = 0;
        for (int index = 0; index < complete.length - 2; ++index) {
            actual = actual + (complete[index] & 0xFF) & 0xFFFF;
        }
        if (actual != checksum) {
            this.buffer.reset();
            this.nextSeq = 0;
            this.complete = false;
            throw new IllegalStateException("9eSIM checksum mismatch");
        }
        int command = complete[0] & 0xFF;
        // A well-formed message for another command is discarded without an exception.
        if (command != this.expectedCommand) {
            this.buffer.reset();
            this.nextSeq = 0;
            this.complete = false;
            return null;
        }
        // Drops the command byte and the checksum. complete stays true, so later chunks return
        // null.
        byte[] response = new byte[complete.length - 3];
        System.arraycopy(complete, 1, response, 0, response.length);
        return response;
    }
}
