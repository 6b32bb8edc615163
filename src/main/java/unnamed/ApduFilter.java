/*
 * Predicate over byte arrays whose test is chosen by kind. Kinds 0 and 1 accept frames of exactly
 * 17 bytes that start with 0xE0. Other kinds accept frames of at least 3 bytes, other than 17,
 * that start with 0xE0 and whose second byte is 0x90 or 0x6A.
 */
package unnamed;

import java.util.function.Predicate;

public final class ApduFilter implements Predicate {
    public final int kind;

    public ApduFilter(int i) {
        this.kind = i;
    }

    @Override
    public final boolean test(Object obj) {
        boolean result = true;
        switch (kind) {
            case 0: {
                byte[] value = (byte[]) obj;
                // 224 is 0xE0, the same as the first byte of HEADER_BYTES.
                result = (value.length == 17) && ((value[0] & 0xff) == 224);
                break;
            }
            case 1: {
                byte[] value = (byte[]) obj;
                result = (value.length == 17) && ((value[0] & 0xff) == 224);
                break;
            }
            default: {
                byte[] apdu = (byte[]) obj;
                byte[] header = ApduUtil.HEADER_BYTES;
                result = false;
                // Null or too-short input gives false rather than throwing. A 17-byte frame is
                // never accepted here, so no frame passes both this test and kinds 0 and 1.
                if (apdu != null && apdu.length >= 3
                        && apdu.length != 17
                        && (apdu[0] & 0xff) == 224) {
                    int sw = apdu[1] & 0xff;
                    if (sw == 0x90 || sw == 0x6a) result = true;
                }
            }
        }
        return result;
    }
}
