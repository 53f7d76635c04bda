/*
 * Static helpers that give the rest of the SDK null-tolerant, locale-fixed versions of common
 * string, number and collection operations, plus thin wrappers over logging. The parsing helpers
 * swallow errors and return a fallback value (0 or NaN). The URL helpers return the input
 * unchanged when encoding or decoding fails, so callers never see those exceptions. Number and
 * duration formatting use Locale.US, so the output does not change with the device language.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.R;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static string, number and collection helpers used throughout the SDK.
 */
public final class Helpers
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Marks a string literal; returns it unchanged.
     */
    public static String staticString(String s)
    {
        return s;
    }

    /**
     * Returns the object itself; marks where an object hands itself out.
     */
    public static <T> T wrapThis(T self)
    {
        return self;
    }

    public static boolean isEmpty(String s)
    {
        // Treats null and "" alike; text that holds only whitespace counts as non-empty.
        return (s == null) || (s.length() == 0);
    }

    public static String emptyString()
    {
        return "";
    }

    public static String safeStr(String s)
    {
        return (s == null) ? "" : s;
    }

    public static String safeTrim(String s)
    {
        return (s == null) ? null : s.trim();
    }

    public static boolean safeEquals(String a, String b)
    {
        // Two nulls are equal; a null compared with any string, even "", is not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static boolean safeEqualsIgnoreCase(String a, String b)
    {
        return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
    }

    public static String toString(long value)
    {
        return Long.toString(value);
    }

    /**
     * The number with exactly the given count of decimals, with a dot as separator.
     */
    public static String toString(double value, int decimals)
    {
        // Example: value 3.14159 with decimals 2 builds the pattern "%.2f" and gives "3.14".
        // Negative decimals clamp to 0 and give "3". Locale.US keeps the dot on devices that use
        // commas.
        return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", value);
    }

    /**
     * 0 when the text is not a number.
     */
    public static long toLong(String s)
    {
        try
        {
            // trim lets " 42 " parse. A null input throws NullPointerException here, and the catch
            // turns it into 0, just like overflow or non-numeric text.
            return Long.parseLong(s.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * NaN when the text is not a number.
     */
    public static double toDouble(String s)
    {
        try
        {
            // Unlike toLong, failure gives NaN, so callers must test the result with Double.isNaN,
            // since NaN never equals itself.
            return Double.parseDouble(s.trim());
        }
        catch (Exception e)
        {
            return Double.NaN;
        }
    }

    /**
     * 0 when the text is not a number.
     */
    public static int parseInt(String s)
    {
        // The cast keeps the low 32 bits: "4294967297" parses to 2^32 + 1 and becomes 1.
        return (int) toLong(s);
    }

    public static String substr(String s, int start)
    {
        return s.substring(start);
    }

    public static String substrend(String s, int start, int end)
    {
        return s.substring(start, end);
    }

    /**
     * Up to len characters from start; shorter when the text ends first.
     */
    public static String substrlen(String s, int start, int len)
    {
        // Example: "hello" with start 3 and len 5 caps the end at 5 and gives "lo". A start beyond
        // the length still throws.
        return s.substring(start, Math.min(s.length(), start + len));
    }

    /**
     * The parts between the separators, empty parts included.
     */
    public static GVector<String> split(String s, String separator)
    {
        GVector<String> parts = new GVector<String>();
        int start = 0;
        int index;
        // Searching again from start after each match keeps consecutive separators apart: "a,,b"
        // split on "," gives "a", "", "b".
        while ((index = s.indexOf(separator, start)) != -1)
        {
            parts.addElement(s.substring(start, index));
            start = index + separator.length();
        }
        // The tail is always added, so a trailing separator yields a final "" and text with no
        // separator yields one element.
        parts.addElement(s.substring(start));
        return parts;
    }

    public static GVector<String> strSplit(String s, char separator)
    {
        return split(s, String.valueOf(separator));
    }

    public static String replaceAll(String s, String regex, String replacement)
    {
        return s.replaceAll(regex, replacement);
    }

    public static String urlEncode(String s)
    {
        try
        {
            // Null becomes "" before encoding. URLEncoder uses form encoding, so a space becomes
            // "+" and "/" becomes "%2F".
            return URLEncoder.encode(safeStr(s), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }

    public static String urlDecode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            // Catches every exception, so a malformed escape such as a lone "%" returns the text
            // as given.
            return s;
        }
    }

    /**
     * Makes a URL or key usable as a file name: letters, digits, '-', '_' and '.' stay, every
     * other character becomes '_' followed by its hex code.
     */
    public static String filenameEncode(String s)
    {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
                    || (c == '-') || (c == '.'))
            {
                sb.append(c);
            }
            else
            {
                // The hex is lowercase and unpadded: "a/b" becomes "a_2fb" and a space becomes
                // "_20", so the encoded length varies from character to character.
                sb.append('_').append(Integer.toHexString(c));
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the text for use inside a JSON string, without the surrounding quotes.
     */
    public static String jsonEncode(String s)
    {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // Any other control character below 0x20 becomes a backslash, the letter u and
                    // four lowercase hex digits, so 0x1f ends in 001f. Everything from 0x20 up,
                    // including non-ASCII text, is copied as is.
                    if (c < 0x20)
                    {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Only the digits of the text, as for a phone number.
     */
    public static String getDigitsString(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = (s == null) ? 0 : s.length(); i < n; ++i)
        {
            char c = s.charAt(i);
            // Character.isDigit accepts any Unicode digit, not only ASCII. Example: "+1 (555)
            // 010-0199" gives "15550100199".
            if (Character.isDigit(c))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static byte[] toByteArray(String s)
    {
        return s.getBytes(UTF8);
    }

    public static char[] toCharArray(String s)
    {
        return s.toCharArray();
    }

    public static String fromCharArray(char[] chars)
    {
        return new String(chars);
    }

    public static void copyByteArray(byte[] src, int srcPos, byte[] dst, int dstPos, int length)
    {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static long doubleToLongBits(double value)
    {
        return Double.doubleToLongBits(value);
    }

    public static int floatToIntBits(float value)
    {
        return Float.floatToIntBits(value);
    }

    public static boolean isDigit(char c)
    {
        return Character.isDigit(c);
    }

    public static boolean isLetter(char c)
    {
        return Character.isLetter(c);
    }

    /**
     * An empty array in place of null, for for-each loops.
     */
    public static <T> GArray<T> emptyIfNull(GArray<T> array)
    {
        // Returns a new empty GVector on each call, so adding to it never reaches the caller's
        // variable.
        return (array == null) ? new GVector<T>() : array;
    }

    public static <T> List<T> emptyIfNull(List<T> list)
    {
        return (list == null) ? Collections.<T>emptyList() : list;
    }

    /**
     * Remaining time as text: "h:mm" (with ":ss" when withSeconds is set), preceded by the count
     * of days from one day on.
     */
    public static String formatDuration(Context context, long millis, boolean withSeconds)
    {
        // Negative durations clamp to 0 and are shown as "0:00".
        long seconds = Math.max(millis, 0) / 1000;
        long days = seconds / 86400;
        // Hours are taken modulo 24 because whole days are shown separately. Example: 90061000 ms
        // is 90061 s, which is 1 day, 1 hour, 1 minute and 1 second, giving "1:01:01" with
        // seconds.
        String time = withSeconds
                ? String.format(Locale.US, "%d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60);
        if (days > 0)
        {
            // days is passed both to pick the plural form and as the value that form shows; a
            // space and the time follow.
            return context.getResources().getQuantityString(R.plurals.common_days_1d, (int) days, (int) days) + " " + time;
        }
        return time;
    }

    public static void log(int level, String message)
    {
        Debug.log(level, message);
    }

    public static void ex(Exception e, boolean fatal)
    {
        Debug.ex(e, fatal);
    }

    /**
     * Logs that the calling code path is not implemented.
     */
    public static void logTODO()
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Logs the stack frame at index 3, or "?" when the stack has fewer than four frames.
        Debug.log(Debug.WARNING, "Not implemented: " + ((stack.length > 3) ? stack[3].toString() : "?"));
    }

    private Helpers()
    {
    }
}
