/*
 * Converts between invite code text and its numeric value. cleanupInviteCode is the gate: it
 * normalizes the text and then validates it through base32ToLong. toLong chains the two.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Invite codes: a number written in base 32 (digits 0-9 and the letters A-Z without I, L, O and
 * U). Cleanup drops spaces and dashes, upper-cases, and reads I and L as 1 and O as 0; a code of
 * 1 to 12 digits with a non-zero value is valid. The aspect of a code is its last digit.
 */
public final class TicketCode
{
    private static final String DIGITS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /**
     * 12 digits of 5 bits make 60 bits, which fits in a long, so every value stays non-negative.
     */
    private static final int MAX_LENGTH = 12;

    private TicketCode()
    {
    }

    /**
     * Returns the normal form of a code (digits only, upper case), or null if it is no valid code.
     */
    public static String cleanupInviteCode(String code)
    {
        if (Helpers.isEmpty(code))
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); ++i)
        {
            // Upper-casing first lets lower-case i, l and o take the same mappings.
            char c = Character.toUpperCase(code.charAt(i));
            if ((' ' == c) || ('-' == c))
            {
                continue;
            }
            if (('I' == c) || ('L' == c))
            {
                c = '1';
            }
            else if ('O' == c)
            {
                c = '0';
            }
            // U or any other unknown character rejects the whole code, not just that character.
            if (DIGITS.indexOf(c) < 0)
            {
                return null;
            }
            sb.append(c);
        }
        String cleaned = sb.toString();
        // Example: "ab-1" cleans to "AB1", valued 10·1024 + 11·32 + 1 = 10593. "0-0" cleans to
        // "00", valued 0, so it returns null.
        if ((0 == cleaned.length()) || (cleaned.length() > MAX_LENGTH) || (0 == base32ToLong(cleaned)))
        {
            return null;
        }
        return cleaned;
    }

    /**
     * The value of a code after cleanup, 0 if it is no valid code.
     */
    public static long toLong(String code)
    {
        String cleaned = cleanupInviteCode(code);
        return (null == cleaned) ? 0 : base32ToLong(cleaned);
    }

    /**
     * The value of a code in normal form, 0 if it holds another character or is too long.
     */
    public static long base32ToLong(String code)
    {
        if (Helpers.isEmpty(code) || (code.length() > MAX_LENGTH))
        {
            return 0;
        }
        long value = 0;
        for (int i = 0; i < code.length(); ++i)
        {
            int digit = DIGITS.indexOf(code.charAt(i));
            if (digit < 0)
            {
                return 0;
            }
            // Each digit fills the next 5 bits. The OR acts as an addition because the low bits
            // are zero after the shift.
            value = (value << 5) | digit;
        }
        return value;
    }

    public static int getInviteAspect(long value)
    {
        // The low 5 bits hold the last digit's value, so 10593 gives 1.
        return (int) (value & 0x1F);
    }
}
