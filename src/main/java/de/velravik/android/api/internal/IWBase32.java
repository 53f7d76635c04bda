/*
 * Converts bytes to and from Base32 text by pushing bits through an int accumulator, taking them
 * out five or eight at a time.
 */
package de.velravik.android.api.internal;

/**
 * Base32 (RFC 4648 alphabet A-Z, 2-7) encoding with '=' padding; decoding ignores case and
 * padding.
 */
public class IWBase32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static String encode(byte[] data) {
        // Capacity is the padded length: each started group of five bytes yields eight characters,
        // so 6 bytes reserve (6 + 4) / 5 * 8 = 16.
        StringBuilder sb = new StringBuilder((data.length + 4) / 5 * 8);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            // Only the low bits of buffer, at most twelve, are ever read, so older bits shifted
            // past the top do no harm.
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                sb.append(ALPHABET.charAt((buffer >> (bits - 5)) & 0x1F));
                bits -= 5;
            }
        }
        // Leftover bits are padded with zeros on the right. One byte gives one 5-bit character,
        // then its last 3 bits shifted up by 2 as a second character, then six '=' to reach eight.
        if (bits > 0)
            sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1F));
        while (sb.length() % 8 != 0)
            sb.append('=');
        return sb.toString();
    }

    public static byte[] decode(String text) {
        String s = text.trim().toUpperCase();
        int end = s.indexOf('=');
        if (end >= 0)
            s = s.substring(0, end);
        // Each character carries five bits, and trailing bits short of a whole byte are dropped,
        // so 2 characters give 1 byte and 8 give 5.
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int pos = 0;
        for (int i = 0; i < s.length(); i++) {
            int val = ALPHABET.indexOf(s.charAt(i));
            if (val < 0)
                throw new IllegalArgumentException("invalid base32 character: " + s.charAt(i));
            buffer = (buffer << 5) | val;
            bits += 5;
            if (bits >= 8) {
                out[pos++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
