/*
 * Converts bytes to Base64 text and back, both held as byte arrays of ASCII codes. encode packs
 * each 3 input bytes into 24 bits and emits four 6-bit indexes into ALPHA_64, padding a short last
 * group with '='. decode reverses this through decodeByte and shortens its output by one byte per
 * trailing '='.
 */
package edu.umich.engin.rax.librap;

/** Utility class for converting between Base64 and raw byte arrays. */
public class Base64 {
    public static final byte[] ALPHA_64 = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82,
        83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104,
        105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118,
        119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

    /**
     * Create a new byte array containing the Base64 value for the input data.
     * 
     * @param in_array The bytes to encode in Base64.
     * @return A byte array of Base64 text.
     */
    public static byte[] encode(byte[] in_array) {
        // Each started 3-byte group yields four output bytes, e.g. 4 input bytes give ((4+2)/3)*4
        // = 8.
        byte[] out_array = new byte[((in_array.length + 2) / 3) * 4];
        int out_array_index = 0;

        for (int i = 0; i < in_array.length;) {
            int num_bytes_left = in_array.length - i;
            boolean b_valid = false;
            boolean c_valid = false;
            int a = in_array[i++];
            int b = (num_bytes_left > 1 ? in_array[i++] : 0);
            if (num_bytes_left > 1)
                b_valid = true;
            int c = (num_bytes_left > 2 ? in_array[i++] : 0);
            if (num_bytes_left > 2)
                c_valid = true;

            // Java bytes are signed, so adding 256 puts each value in 0..255; a negative b or c
            // would otherwise sign-extend over the higher bits of the word.
            if (a < 0)
                a += 256;
            if (b < 0)
                b += 256;
            if (c < 0)
                c += 256;

            int bits = (a << 16) | (b << 8) | c;
            // bits should be 24-bits
            int a64 = (bits >> 18) & 0x3F;
            int b64 = (bits >> 12) & 0x3F;
            int c64 = (bits >> 6) & 0x3F;
            int d64 = bits & 0x3F;

            out_array[out_array_index++] = ALPHA_64[a64];
            out_array[out_array_index++] = ALPHA_64[b64];
            // With one byte left only two characters carry data and "==" ends the group; with two
            // left, three carry data and one '=' follows.
            if (!b_valid) {
                out_array[out_array_index++] = (byte) '=';
                out_array[out_array_index++] = (byte) '=';
                break;
            } else {
                out_array[out_array_index++] = ALPHA_64[c64];
            }
            if (!c_valid) {
                out_array[out_array_index++] = (byte) '=';
                break;
            } else {
                out_array[out_array_index++] = ALPHA_64[d64];
            }
        }
        return out_array;
    }

    /**
     * Maps A-Z to 0-25, a-z to 26-51, 0-9 to 52-61, '+' to 62 and '/' to 63; any other byte, '='
     * included, gives 0, so padding adds no bits.
     */
    private static byte decodeByte(byte in_byte) {
        if (in_byte >= 'A' && in_byte <= 'Z')
            return (byte) (in_byte - 'A');
        if (in_byte >= 'a' && in_byte <= 'z')
            return (byte) (in_byte - 'a' + 26);
        if (in_byte >= '0' && in_byte <= '9')
            return (byte) (in_byte - '0' + 52);
        if (in_byte == '+')
            return 62;
        if (in_byte == '/')
            return 63;
        return 0;
    }

    /**
     * Create a new byte array from the given Base64 array.
     * 
     * @param in_array An array of Base64 characters.
     * @return A decoded set of bytes.
     */
    public static byte[] decode(byte[] in_array) {
        // Four characters give 3 bytes, less one per trailing '='; e.g. 8 characters ending in
        // "==" give 6 - 2 = 4. The input must hold at least two bytes.
        int out_array_length = in_array.length / 4 * 3;
        if (in_array[in_array.length - 1] == (byte) '=')
            out_array_length--;
        if (in_array[in_array.length - 2] == (byte) '=')
            out_array_length--;
        byte[] out_array = new byte[out_array_length];
        int in_array_index = 0;
        int out_array_index = 0;

        for (int i = 0; i < in_array.length; i += 4) {
            byte a64 = in_array[in_array_index++];
            byte b64 = in_array[in_array_index++];
            byte c64 = in_array[in_array_index++];
            byte d64 = in_array[in_array_index++];

            int bits = (decodeByte(a64) << 18) | (decodeByte(b64) << 12) | (decodeByte(c64) << 6) | decodeByte(d64);

            // bits should be 24-bits
            byte a = (byte) ((bits >> 16) & 0xFF);
            byte b = (byte) ((bits >> 8) & 0xFF);
            byte c = (byte) (bits & 0xFF);

            out_array[out_array_index++] = a;
            // A '=' in the third or fourth slot means the group holds one or two bytes, matching
            // the length trimmed above.
            if (c64 == (byte) '=')
                break;
            out_array[out_array_index++] = b;
            if (d64 == (byte) '=')
                break;
            out_array[out_array_index++] = c;

        }
        return out_array;
    }
}
