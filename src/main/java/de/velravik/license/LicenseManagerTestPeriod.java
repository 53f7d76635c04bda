/*
 * Keeps a trial licence that starts on the first run of the app and lasts a set number of days,
 * unless the active product has been bought. create builds the single instance and must run before
 * Instance() is used. startCheckLicense records the start time in AppSettingsManager, and
 * isLicensed and getTestPeriodRemainingDays read it back. Until a start is stored, the trial
 * counts as over.
 */
package de.velravik.license;

import android.content.Context;
import android.text.format.Time;

import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

/**
 * Time-limited trial: the app may be used for a number of days from its first start; after that
 * only with the active product purchased.
 */
public class LicenseManagerTestPeriod
{
    /**
     * Settings key of the trial start, stored as a decimal millisecond string.
     */
    private static final String KEY_TESTPERIOD_START = "license_testperiod_start";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static LicenseManagerTestPeriod instance = null;

    private int expiryDays;
    /**
     * Set only by startCheckLicense and false before it runs.
     */
    private boolean firstStart = false;

    private LicenseManagerTestPeriod(Context c, int days)
    {
        expiryDays = days;
    }

    /**
     * Creates the single instance with a trial of the given days.
     */
    public static void create(Context c, int days)
    {
        // Each call replaces the instance and with it the firstStart flag; the stored start in the
        // settings stays.
        instance = new LicenseManagerTestPeriod(c, days);
    }

    public static LicenseManagerTestPeriod Instance()
    {
        return instance;
    }

    /**
     * Looks for the start of the trial; on the first start the trial begins now.
     */
    public void startCheckLicense()
    {
        // No start stored, or a stored 0, marks the first run; once written, the start is never
        // overwritten by this class.
        firstStart = getStart() == 0;
        if (firstStart)
        {
            AppSettingsManager.Instance().setString(KEY_TESTPERIOD_START, Long.toString(System.currentTimeMillis()));
        }
        Log.i("LicenseManagerTestPeriod", "startCheckLicense firstStart " + firstStart + " licensed " + isLicensed());
    }

    private long getStart()
    {
        String start = AppSettingsManager.Instance().getString(KEY_TESTPERIOD_START);
        return start != null ? Long.parseLong(start) : 0;
    }

    /**
     * True if the trial began with this start of the app.
     */
    public boolean isFirstStart()
    {
        return firstStart;
    }

    /**
     * Length of the trial in days.
     */
    public int getExpiryDays()
    {
        return expiryDays;
    }

    /**
     * True while the trial runs or the active product is purchased.
     */
    public boolean isLicensed()
    {
        Time now = new Time();
        now.setToNow();
        // 0, the last day, still counts as licensed.
        return getTestPeriodRemainingDays(now) >= 0;
    }

    /**
     * Days left of the trial at the given time (0 on its last day), negative once it is over or
     * while its start lies ahead (Time keeps whole seconds); a purchased active product is not
     * limited by the trial, it gets the full length.
     */
    public int getTestPeriodRemainingDays(Time time)
    {
        if (isProductPurchased())
        {
            // A buyer gets the full length on every call, so the count never runs down.
            return expiryDays;
        }
        long start = getStart();
        if (start == 0)
        {
            return -1;
        }
        // Example: with 30 days and a start 10 days 5 hours ago, 10 whole days have passed and 20
        // remain; after 31 days the result is -1.
        long daysSinceStart = (time.toMillis(false) - start) / DAY_MS;
        // Compared in whole seconds because Time drops the milliseconds. A start at 10.5 s checked
        // at 10 s is not taken as lying ahead, and 30 - 0 days is returned.
        if (time.toMillis(false) / 1000 < start / 1000)
        {
            return -1;
        }
        return expiryDays - (int) daysSinceStart;
    }

    private boolean isProductPurchased()
    {
        // Without a ProductManager nothing counts as bought, so only the trial decides.
        if (ProductManager.Instance() == null)
        {
            return false;
        }
        NaviProduct product = ProductManager.Instance().getActiveProduct();
        return product != null && product.isPurchased();
    }
}
