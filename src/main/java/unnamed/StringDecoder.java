/*
 * Supplies string constants. Most are produced at class load by decodeString from a seed and a
 * byte table, and the account-service fields are copied from Endpoints. decodeString is pure, so
 * the same seed and bytes always yield the same string, with one char per byte.
 */
package unnamed;

// String constants decoded when the class is loaded.
public abstract class StringDecoder {
    /**
     * Field initializers and the static block run in textual order, so alpha and beta, then the
     * Endpoints fields, are set before gamma through sigma.
     */
    public static final String alpha = decodeString(-888853489, toBytes(236, 24, 251, 86, 76, 216, 167, 27, 123, 70, 226, 58, 177, 170, 26, 188, 73, 103, 222, 141, 193, 66, 251, 199, 17, 172, 49, 182, 69, 243));
    public static final String beta = decodeString(-1800305606, toBytes(108, 100, 98, 166, 173, 118, 230, 41, 177, 157, 145, 122, 209, 254, 72, 25, 2, 53, 101, 50, 175, 238, 215, 106, 74, 47, 99, 221, 240, 127, 93));
    /**
     * Blank finals, each assigned exactly once in the static block below.
     */
    public static final String gamma;
    public static final String delta;
    public static final String epsilon;
    public static final String zeta;
    public static final String eta;
    public static final String theta;
    public static final String iota;
    public static final String kappa;
    public static final String lambda;
    public static final String mu;
    public static final String nu;
    public static final String xi;
    public static final String omicron;
    public static final String pi;
    public static final String rho;
    public static final String sigma;
    /*
     * The account service's address and paths are not among the hidden strings: they come from the
     * setting that points the client at it (Endpoints, system property simcat.account.url).
     */
    public static final String apiBaseUrl = Endpoints.BASE_URL;
    /**
     * Built once when this class initializes, from the Endpoints values at that moment.
     */
    public static final String passkeyPageUrl = Endpoints.BASE_URL + Endpoints.path("passkey");
    public static final String constantL = Endpoints.SESSION_PATH;
    public static final String constantI = Endpoints.LOCALE_PATH;
    public static final String constantF = Endpoints.path("passkeys/register");

    static {
        decodeString(-417587570, toBytes(160, 80, 94, 143, 143, 220, 183, 0, 138, 38, 129, 201, 118, 117, 28, 248, 166, 241, 171, 54, 141, 138, 205, 126, 164, 153, 174, 21, 160, 188, 42, 193, 222, 62, 24, 117));
        gamma = decodeString(2102608309, toBytes(252, 232, 172, 197, 254, 217, 176, 60, 157, 209, 110, 183, 134, 50, 79, 192, 223, 105, 241, 43, 205, 65, 93, 84, 234, 245));
        delta = decodeString(-1455813867, toBytes(50, 142, 84, 178, 250, 218, 30, 245, 234, 39, 228, 177, 120, 193, 150, 96, 90, 46, 224, 16, 240, 246, 76, 65, 50));
        epsilon = decodeString(403587819, toBytes(73, 74, 150, 215, 186, 144, 8, 227, 42, 186, 179, 157, 155, 0, 223, 242, 188, 55, 170, 202, 225, 115, 224, 67, 149, 66, 225, 199, 104));
        zeta = decodeString(1689101684, toBytes(0, 36, 52, 178, 4, 142, 5, 60, 56, 118, 235, 221, 11, 104, 198, 245, 56, 53, 232, 86, 204, 174, 197, 44, 143, 209, 15, 95));
        eta = decodeString(-766586524, toBytes(233, 213, 171, 36, 26, 68, 104, 80, 93, 231, 23, 34, 181, 177, 181, 136, 204, 72, 117));
        theta = decodeString(-194154402, toBytes(41, 21, 62, 5, 163, 79, 187, 40, 19, 255, 196, 129, 41));
        decodeString(-1646724738, toBytes(109, 0, 208, 21, 38, 143, 69, 54, 36, 236, 227, 66, 7, 132, 71, 120, 143, 236, 255));
        iota = decodeString(1251688397, toBytes(205, 159, 60, 204, 218, 74, 21, 27, 161, 182, 43, 149, 196, 44, 172, 129));
        kappa = decodeString(-430065097, toBytes(123, 32, 175, 179, 50, 181, 3, 142, 253, 189, 48, 83, 214, 133, 41, 84, 149, 172, 92, 109));
        lambda = decodeString(-204827169, toBytes(124, 157, 82, 197, 146, 149, 88, 138, 209, 110, 71, 5, 1, 30, 105, 128, 152, 108, 227, 230, 166, 251));
        mu = decodeString(-1012057691, toBytes(191, 4, 106, 80, 177, 2, 19, 82, 3, 28, 184, 217));
        nu = decodeString(554750623, toBytes(31, 17, 127, 126, 23, 116, 65, 35, 42, 254, 168));
        xi = decodeString(-510872087, toBytes(191, 207, 251, 164, 197, 90, 131, 22, 90, 164, 171, 77, 199, 130, 91, 231, 22, 61, 175, 49, 42, 54, 107));
        omicron = decodeString(1538800087, toBytes(154, 29, 93, 86, 191, 171, 87, 76, 103));
        pi = decodeString(-1955837714, toBytes(100, 34, 155, 113, 34, 147, 85, 166, 248, 216, 115, 172, 125, 122, 5, 241, 66, 23, 164, 202, 51, 26, 214, 167, 155, 38, 48, 238, 74, 161, 18, 61, 68, 230, 28, 162, 210, 96, 52, 193, 39, 169, 216));
        decodeString(1554061095, toBytes(42, 124, 152, 89, 36, 10, 54, 42, 174, 63, 151, 31, 127, 230, 192, 23, 133));
        decodeString(633896260, toBytes(12, 179, 249, 133, 152, 169, 24, 194, 188, 81, 147, 43, 34, 250, 74, 213, 142, 133));
        rho = decodeString(-612042812, toBytes(218, 229, 4, 13, 102, 189, 112, 106, 159, 252, 151, 251, 201));
        decodeString(345455043, toBytes(61, 84, 199, 96, 11, 147, 218, 248, 47, 190, 16, 35, 98, 166, 217));
        sigma = decodeString(-396864143, toBytes(193, 49, 105, 33, 143, 130, 166, 193, 204, 207, 162, 135, 96, 66, 70));
    }

    /**
     * Returns a string as long as the byte array; each byte is XORed with a key byte taken from a
     * running int state that is remixed at every position.
     */
    public static String decodeString(int seed, byte[] bytes) {
        int length = bytes.length;
        // Multiplication, then subtraction, bind tighter than XOR, so the state is seed ^ ((length
        // * 73244475) - 1640531527) with int wraparound. For length 1 that is seed ^ -1567287052.
        // Note that -1640531527 has the same bits as 0x9e3779b9 below.
        int state = seed ^ (length * 73244475) - 1640531527;
        char[] out = new char[length];
        int i = 0;
        while (i < length) {
            // MurmurHash3 fmix32 rounds give the keystream word for this position.
            state ^= state >>> 16;
            state *= -2048144789;
            state ^= state >>> 13;
            state *= -1028477387;
            state ^= state >>> 16;
            // Mixes the index with two bytes of state. For i = 0 the shifts are 0 and 8, for i = 1
            // they are 8 and 16, and for i = 3 they are 24 and 0, repeating every four positions;
            // i * 31 + 17 adds 17, 48, 79 and so on.
            int keyByte = (i * 31 + 17) ^ (state >>> ((i & 3) * 8)) ^ (state >>> (((i + 1) & 3) * 8));
            keyByte &= 0xff;
            // & 0xff undoes byte sign extension, so a stored -20 is treated as 236.
            int plainByte = (bytes[i] & 0xff) ^ keyByte;
            // Each value 0–255 maps directly to U+0000–U+00FF, so output stays in that range.
            out[i] = (char) plainByte;
            // The state advance depends on i, so equal bytes at different positions decode to
            // different chars.
            state = Integer.rotateLeft(i * 668265261 + state, 7) ^ 0x9e3779b9;
            i++;
        }
        return new String(out);
    }

    public static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The narrowing cast keeps the low 8 bits, so 236 becomes -20 and is restored by
            // decodeString's mask; 256 would become 0.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
