/*
 * Answers static questions about the device, OS, locale and installed app, and adds small helpers
 * for hashing, time formatting, comparison and random values. The only shared state is one Random,
 * which getRandom4Hex and random both draw from. Locale-dependent answers read the default locale
 * on every call, so they follow changes to it.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.briroto.android.hal.utils.Base64;

import java.security.MessageDigest;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device, the OS and the app, plus hashing and random helpers.
 */
public final class Platform
{
    public static String getOsName()
    {
        return "android";
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName()
    {
        // Manufacturer and model are joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    public static String getLanguage()
    {
        // The default locale is read at call time, so a locale change shows on the next call.
        return Locale.getDefault().getLanguage();
    }

    public static String getRegion()
    {
        return Locale.getDefault().getCountry();
    }

    public static String getAppId(Context context)
    {
        return context.getPackageName();
    }

    public static String getAppName(Context context)
    {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        // Falls back to the package name when the package manager gives no label.
        return (label == null) ? context.getPackageName() : label.toString();
    }

    /**
     * The app's version name; empty when it can't be read.
     */
    public static String getAppVersion(Context context)
    {
        try
        {
            // getPackageInfo throws for an unknown package; that failure and any other are caught
            // below and become "".
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return (version == null) ? "" : version;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * The push channel the device registers with: "amazon" on Amazon devices, else "google".
     */
    public static String getPushType()
    {
        // The comparison ignores case, and a null manufacturer gives "google" because
        // equalsIgnoreCase(null) is false.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? "amazon" : "google";
    }

    /**
     * A new random id; callers store it to keep one id per device.
     */
    public static String generateDeviceId()
    {
        return UUID.randomUUID().toString();
    }

    public static String getRandom4Hex()
    {
        // nextInt(0x10000) gives 0 to 65535, and %04x pads to four lowercase hex digits, so 255
        // becomes "00ff"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%04x", _random.nextInt(0x10000));
    }

    /**
     * Base64 of the SHA-1 of the text's UTF-8 bytes.
     */
    public static String sha1(String text)
    {
        byte[] bytes = Helpers.toByteArray(text);
        // The whole array is hashed by passing its full length.
        return sha1(bytes, bytes.length);
    }

    /**
     * Base64 of the SHA-1 of the first length bytes; null if hashing fails.
     */
    public static String sha1(byte[] data, int length)
    {
        try
        {
            // A SHA-1 digest is 20 bytes, which Base64.encodeBytes turns into 28 characters with
            // no line breaks.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, 0, length);
            return Base64.encodeBytes(digest.digest());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String lowercaseString(String s)
    {
        // The result depends on the default locale, since case mapping differs between locales.
        return s.toLowerCase(Locale.getDefault());
    }

    public static String getThreadId()
    {
        return Long.toString(Thread.currentThread().getId());
    }

    /**
     * UTC time as yyyyMMdd-HHmmss-SSS, usable in file names.
     */
    public static String timeToString(long millis)
    {
        // A new formatter is made on each call, so no formatter is shared between threads; for
        // example, 0 gives "19700101-000000-000".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Offset of the local time zone from GMT, in seconds, at the current time.
     */
    public static long secondsFromGMT()
    {
        // getOffset includes daylight saving at this instant, and integer division drops the
        // milliseconds; for example, UTC+5:30 gives 19800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * Uniform in [0, 1).
     */
    public static double random()
    {
        return _random.nextDouble();
    }

    /**
     * Locale-aware comparison of two names.
     */
    public static int compareStrings(String a, String b)
    {
        // Collator.getInstance follows the default locale and gives a fresh collator on each call.
        return Collator.getInstance().compare(a, b);
    }

    /**
     * 1: contacts are sorted by first name, as Android lists them by default.
     */
    public static int getContactsSortOrder()
    {
        return 1;
    }

    /**
     * One generator shared by getRandom4Hex and random.
     */
    private static final Random _random = new Random();

    private Platform()
    {
    }
}
