/*
 * Paces card commands: recordFrame notes each exchange, and computeDelay returns the milliseconds
 * to wait before the next command, filling a 1200 ms gap since the last exchange once about 20
 * frames have passed.
 */
package unnamed;

public final class RateLimiter {
    public int count;
    public boolean ready;
    public boolean busy;
    public boolean blocked;
    public long lastTimeMs;

    public final void reset() {
        this.count = 0;
        this.ready = true;
        this.busy = false;
        this.blocked = false;
        this.lastTimeMs = -1L;
    }

    public final void recordFrame(byte[] frame, byte[] response, long nowMs) {
        this.count++;
        this.ready = false;
        this.lastTimeMs = nowMs;
        int sw1 = (response == null || response.length < 2) ? -1 : response[response.length - 2] & 255;
        // With SW1 0x61 or 0x9F, the next computeDelay returns 0.
        this.busy = sw1 == 97 || sw1 == 159;
        int ins = (frame == null || frame.length <= 1) ? -1 : frame[1] & 255;
        int p1 = (frame != null && frame.length > 2) ? frame[2] & 255 : 0;
        if (ins == 226) {
            // blocked holds after a successful INS 0xE2 with P1 bit 0x80 clear, and INS 0xC0
            // leaves it unchanged.
            this.blocked = (p1 & 128) == 0 && (sw1 == 144 || sw1 == 97 || sw1 == 159);
        } else if (ins != 192) {
            this.blocked = false;
        }
    }

    public final long computeDelay(byte[] frame, long nowMs) {
        int ins = (frame == null || frame.length <= 1) ? -1 : frame[1] & 255;
        if (this.busy || this.blocked || ins == 192) {
            return 0L;
        }
        // No delay below 21 frames, or below 20 when INS is 0x88.
        if (this.count < 21 && (ins != 136 || this.count < 20)) {
            return 0L;
        }
        this.count = 0;
        long last = this.lastTimeMs;
        if (last < 0) {
            return 1200L;
        }
        // Example: count 21, last exchange at 1000, now 1500 gives 700. The count is reset even
        // when the result is 0.
        return Math.max(0L, 1200 - Math.max(0L, nowMs - last));
    }
}
