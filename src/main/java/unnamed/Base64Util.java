/*
 * Converts between raw bytes and the 64-character base 64 alphabet. A static initializer fills
 * ALPHABET (A–Z, a–z, 0–9, '+', '/') and the reverse table DECODE_TABLE, and both methods read
 * them. encode packs each three input bytes into four 6-bit indexes and pads the last group with
 * '='. decode reverses this by gathering 6 bits for each accepted character and writing three
 * bytes for every four characters.
 */
package unnamed;

public final class Base64Util {
    /**
     * Index i holds the character for the 6-bit value i, in the fill order of the static block.
     */
    private static char[] ALPHABET;

    /**
     * Indexed by ASCII code; holds the 6-bit value of an alphabet character, or -1 for any other
     * code, which decode skips.
     */
    private static byte[] DECODE_TABLE;

    static {
        ALPHABET = new char[64];
        int next = 0;
        for (char ch = 'A'; ch <= 'Z'; ch++) {
            ALPHABET[next++] = ch;
        }
        for (char ch = 'a'; ch <= 'z'; ch++) {
            ALPHABET[next++] = ch;
        }
        for (char ch = '0'; ch <= '9'; ch++) {
            ALPHABET[next++] = ch;
        }
        ALPHABET[next++] = '+';
        ALPHABET[next] = '/';

        // 128 entries cover every non-negative byte value that decode can look up.
        DECODE_TABLE = new byte[128];
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    } 

    private Base64Util() {
    } 

    /**
     * Encodes the given byte array as base 64 characters.
     * <p>
     * 
     * @param data to encode as base 64.
     * @return the input encoded as base 64 characters.
     */
    public static char[] encode(byte[] data) {
        int len = data.length;
        // Count of output characters that carry data, ceil(len * 4 / 3); later positions get '='.
        // For len 1, 2 and 3 it is 2, 3 and 4.
        int len43 = ((len << 2) + 2) / 3;
        // Output length rounded up to whole groups of four, so len 1 gives 4 characters, e.g.
        // "QQ==".
        int len4 = ((len + 2) / 3) << 2;
        char[] out = new char[len4];
        int inPos = 0;
        int outPos = 0;

        while (inPos < len) {
            int i0 = data[inPos++] & 0xff;
            // Missing trailing bytes read as zero; the characters they would produce fall at or
            // past len43 and become '='.
            int i1 = inPos < len ? data[inPos++] & 0xff : 0;
            int i2 = inPos < len ? data[inPos++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 15) << 2) | (i2 >>> 6);
            int o3 = i2 & 63;

            out[outPos++] = ALPHABET[o0];
            out[outPos++] = ALPHABET[o1];
            // For len 1 and len43 2, positions 2 and 3 both get '='; for len 2, only position 3
            // does.
            out[outPos] = outPos < len43 
                                          ? ALPHABET[o2] : '=';
            outPos++;
            out[outPos] = outPos < len43 
                                          ? ALPHABET[o3] : '=';
            outPos++;
        }
        return out;
    } 

    /**
     * Decodes base 64 characters. Characters outside the alphabet are skipped, and '=' ends the
     * data.
     */
    public static byte[] decode(byte[] data) {
        // Upper bound: three bytes per full group plus two for a leftover group; trimmed to size
        // at the end.
        byte[] out = new byte[data.length / 4 * 3 + 2];
        int outPos = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length && data[i] != '='; i++) {
            int c = data[i];
            // Bytes 0x80–0xFF are negative and would index the table out of range, so they are
            // skipped along with non-alphabet codes.
            if (c < 0 || DECODE_TABLE[c] < 0) {
                continue;
            }
            bits = (bits << 6) | DECODE_TABLE[c];
            if (++count == 4) {
                out[outPos++] = (byte) (bits >> 16);
                out[outPos++] = (byte) (bits >> 8);
                out[outPos++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        // Two leftover characters hold one more byte, three hold two.
        if (count == 2) {
            // Two characters give 12 bits and the top 8 form the byte; a single leftover character
            // has only 6 bits and gives nothing.
            out[outPos++] = (byte) (bits >> 4);
        } else if (count == 3) {
            out[outPos++] = (byte) (bits >> 10);
            out[outPos++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[outPos];
        System.arraycopy(out, 0, result, 0, outPos);
        return result;
    }
}
