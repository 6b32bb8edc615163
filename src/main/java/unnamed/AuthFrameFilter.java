/*
 * Picks the 9eSIM reader-authentication notifications out of the notification queue. Kinds 0 and 1
 * accept the reader's challenge (E0 followed by 16 encrypted bytes), the first wait and the wait
 * after re-arming notifications; kind 2 accepts the three-byte verdict that starts with E0 (E0 90
 * 00 when the reader took the response). Any other notification is skipped by awaitResponse.
 */
package unnamed;

import java.util.function.Predicate;

public final class AuthFrameFilter implements Predicate<byte[]> {
    public final int kind;

    public AuthFrameFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(byte[] frame) {
        if (frame == null || frame.length == 0 || (frame[0] & 0xFF) != 0xE0) {
            return false;
        }
        switch (kind) {
            case 0:
            case 1:
                return frame.length == 17;
            default:
                return frame.length == 3;
        }
    }
}
