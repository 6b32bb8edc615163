/*
 * Builds string constants when the class is initialized, by passing fixed byte arrays through
 * decrypt, a keystream XOR seeded per string. Field initializers and static blocks run top to
 * bottom, so each constant is computed once, the first time the class is used. Some static blocks
 * call decrypt and discard the result. toBytes narrows the int literals to bytes, and each
 * resulting string has as many chars as its array has bytes.
 */
package unnamed;

public abstract class StringDecryptor {
    public static final String protectedStringA = decrypt(-888853489, toBytes(236, 24, 251, 86, 76, 216, 167, 27, 123, 70, 226, 58, 177, 170, 26, 188, 73, 103, 222, 141, 193, 66, 251, 199, 17, 172, 49, 182, 69, 243));
    public static final String protectedStringB = decrypt(-1800305606, toBytes(108, 100, 98, 166, 173, 118, 230, 41, 177, 157, 145, 122, 209, 254, 72, 25, 2, 53, 101, 50, 175, 238, 215, 106, 74, 47, 99, 221, 240, 127, 93));
    static {
        // The result is discarded; decrypt only reads its arguments, so this call has no effect
        // beyond its own computation.
        decrypt(-417587570, toBytes(160, 80, 94, 143, 143, 220, 183, 0, 138, 38, 129, 201, 118, 117, 28, 248, 166, 241, 171, 54, 141, 138, 205, 126, 164, 153, 174, 21, 160, 188, 42, 193, 222, 62, 24, 117));
    }
    public static final String protectedStringC = decrypt(2102608309, toBytes(252, 232, 172, 197, 254, 217, 176, 60, 157, 209, 110, 183, 134, 50, 79, 192, 223, 105, 241, 43, 205, 65, 93, 84, 234, 245));
    public static final String protectedStringD = decrypt(-1455813867, toBytes(50, 142, 84, 178, 250, 218, 30, 245, 234, 39, 228, 177, 120, 193, 150, 96, 90, 46, 224, 16, 240, 246, 76, 65, 50));
    public static final String protectedStringE = decrypt(403587819, toBytes(73, 74, 150, 215, 186, 144, 8, 227, 42, 186, 179, 157, 155, 0, 223, 242, 188, 55, 170, 202, 225, 115, 224, 67, 149, 66, 225, 199, 104));
    public static final String protectedStringF = decrypt(1689101684, toBytes(0, 36, 52, 178, 4, 142, 5, 60, 56, 118, 235, 221, 11, 104, 198, 245, 56, 53, 232, 86, 204, 174, 197, 44, 143, 209, 15, 95));
    public static final String protectedStringG = decrypt(-766586524, toBytes(233, 213, 171, 36, 26, 68, 104, 80, 93, 231, 23, 34, 181, 177, 181, 136, 204, 72, 117));
    public static final String protectedStringH = decrypt(-194154402, toBytes(41, 21, 62, 5, 163, 79, 187, 40, 19, 255, 196, 129, 41));
    static {
        decrypt(-1646724738, toBytes(109, 0, 208, 21, 38, 143, 69, 54, 36, 236, 227, 66, 7, 132, 71, 120, 143, 236, 255));
    }
    public static final String protectedStringI = decrypt(1251688397, toBytes(205, 159, 60, 204, 218, 74, 21, 27, 161, 182, 43, 149, 196, 44, 172, 129));
    public static final String protectedStringJ = decrypt(-430065097, toBytes(123, 32, 175, 179, 50, 181, 3, 142, 253, 189, 48, 83, 214, 133, 41, 84, 149, 172, 92, 109));
    public static final String protectedStringK = decrypt(-204827169, toBytes(124, 157, 82, 197, 146, 149, 88, 138, 209, 110, 71, 5, 1, 30, 105, 128, 152, 108, 227, 230, 166, 251));
    public static final String protectedStringL = decrypt(-1012057691, toBytes(191, 4, 106, 80, 177, 2, 19, 82, 3, 28, 184, 217));
    public static final String protectedStringM = decrypt(554750623, toBytes(31, 17, 127, 126, 23, 116, 65, 35, 42, 254, 168));
    public static final String protectedStringN = decrypt(999182105, toBytes(22, 221, 102, 23, 79, 18, 45, 10, 58, 50, 180, 207));
    public static final String protectedStringO = decrypt(-510872087, toBytes(191, 207, 251, 164, 197, 90, 131, 22, 90, 164, 171, 77, 199, 130, 91, 231, 22, 61, 175, 49, 42, 54, 107));
    public static final String protectedStringP = decrypt(1538800087, toBytes(154, 29, 93, 86, 191, 171, 87, 76, 103));
    public static final String protectedStringQ = decrypt(-1955837714, toBytes(100, 34, 155, 113, 34, 147, 85, 166, 248, 216, 115, 172, 125, 122, 5, 241, 66, 23, 164, 202, 51, 26, 214, 167, 155, 38, 48, 238, 74, 161, 18, 61, 68, 230, 28, 162, 210, 96, 52, 193, 39, 169, 216));
    static {
        decrypt(1554061095, toBytes(42, 124, 152, 89, 36, 10, 54, 42, 174, 63, 151, 31, 127, 230, 192, 23, 133));
        decrypt(633896260, toBytes(12, 179, 249, 133, 152, 169, 24, 194, 188, 81, 147, 43, 34, 250, 74, 213, 142, 133));
    }
    public static final String protectedStringR = decrypt(-612042812, toBytes(218, 229, 4, 13, 102, 189, 112, 106, 159, 252, 151, 251, 201));
    static {
        decrypt(345455043, toBytes(61, 84, 199, 96, 11, 147, 218, 248, 47, 190, 16, 35, 98, 166, 217));
    }
    public static final String protectedStringS = decrypt(-396864143, toBytes(193, 49, 105, 33, 143, 130, 166, 193, 204, 207, 162, 135, 96, 66, 70));

    /*
     * The account endpoints are not among the hidden strings: they come from the setting that
     * points the client at the account service (Endpoints, system property simcat.account.url).
     */
    public static final String sendCodeEndpoint = Endpoints.path("auth/sendCode");
    public static final String verifyCodeEndpoint = Endpoints.path("auth/verifyCode");
    public static final String accountEndpoint = Endpoints.path("account");
    public static final String registrationOptionsEndpoint = Endpoints.path("passkeys/registrationOptions");
    public static final String loginOptionsEndpoint = Endpoints.path("passkeys/loginOptions");

    /** XORs each byte with a keystream derived from the seed, the length and the position. */
    public static String decrypt(final int seed, final byte[] encrypted) {
        final int n = encrypted.length;
        // The starting state mixes the seed with the length, so the same seed with arrays of
        // different lengths produces different keystreams.
        int state = seed ^ (-1640531527 + (73244475 * n));
        final char[] out = new char[n];

        for (int i = 0; i < n; ++i) {
            // Each step scrambles the state with xor-shift and multiply rounds. int multiplication
            // wraps on overflow, and the mixing relies on that.
            int mix = state;
            mix ^= mix >>> 16;
            mix *= -2048144789;
            mix ^= mix >>> 13;
            mix *= -1028477387;
            mix ^= mix >>> 16;

            // Takes two byte lanes of mix, chosen by position mod 4, and XORs them with i * 31 +
            // 17, keeping the low 8 bits. At i = 0 this is bits 0-7 and 8-15 of mix XORed with 17;
            // at i = 3 it is bits 24-31 and 0-7.
            final int k1 = mix >>> ((i & 3) * 8);
            final int k2 = mix >>> (((i + 1) & 3) * 8);
            final int kIndex = i * 31 + 17;
            final int keyByte = (k1 ^ k2 ^ kIndex) & 0xFF;

            // Each char is a byte value from 0 to 255, so only characters up to U+00FF can come
            // out.
            out[i] = (char) ((encrypted[i] & 0xFF) ^ keyByte);
            // The next state depends on this mix and the position, so each key byte depends on
            // every earlier step; decoding must run from index 0 in order.
            state = Integer.rotateLeft(mix + (i * 668265261), 7) ^ -1640531527;
        }

        return new String(out);
    }

    public static byte[] toBytes(final int... ints) {
        final byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; ++i) {
            // The cast keeps the low 8 bits: 236 becomes byte -20, which decrypt masks back to 236
            // with & 0xFF.
            bytes[i] = (byte) ints[i];
        }
        return bytes;
    }
}
