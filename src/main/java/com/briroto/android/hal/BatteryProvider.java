/*
 * Tracks battery level, charging and presence from ACTION_BATTERY_CHANGED broadcasts, reports each
 * update to one listener, and separately manages an optional partial wake lock. start and stop
 * register and unregister this object as its own receiver. The m_registered flag guards both, so
 * repeated calls do nothing. Until the first broadcast arrives, getLevel returns -1 and the other
 * getters return their constructor defaults.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.briroto.android.lib.Debug;

class BatteryProvider extends BroadcastReceiver implements GBatteryProvider
{
    private Context m_context;
    private boolean m_registered;
    /**
     * Only one listener is held: setting another replaces it, and null stops notifications.
     */
    private GBatteryListener m_listener;
    private int m_level;
    private boolean m_plugged;
    private boolean m_present;
    private PowerManager.WakeLock m_wakeLock;

    public BatteryProvider(Context androidContext)
    {
        m_context = androidContext;
        m_registered = false;
        m_listener = null;
        // -1 means no battery broadcast has been received yet.
        m_level = -1;
        m_plugged = false;
        m_present = true;
        m_wakeLock = null;
    }

    // === GBatteryProvider ===

    public void setBatteryListener(GBatteryListener listener)
    {
        m_listener = listener;
    }

    public void start()
    {
        try
        {
            if (!m_registered)
            {
                m_registered = true;
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                m_context.registerReceiver(this, intentFilter);
            }
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }
    }

    public void stop()
    {
        try
        {
            if (m_registered)
            {
                m_registered = false;
                m_context.unregisterReceiver(this);
            }
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }
        finally
        {
            // Placed in finally so the wake lock is released even if unregistering throws.
            releaseWakeLock();
        }
    }

    public int getLevel()
    {
        return m_level;
    }

    public boolean isPlugged()
    {
        return m_plugged;
    }

    public boolean isPresent()
    {
        return m_present;
    }

    // === BroadcastReceiver ===

    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
            try
            {
                // Missing extras default to unplugged, level 100, scale 100 and present.
                int plugged = intent.getIntExtra("plugged", 0);
                int level = intent.getIntExtra("level", 100);
                int scale = intent.getIntExtra("scale", 100);
                boolean present = intent.getBooleanExtra("present", true);
                Debug.log(Debug.NOTICE, "[BatteryProvider.onReceive] level:"+level+" plugged:"+plugged+" present:"+present);

                // A positive level means a battery is present
                if (level > 0)
                {
                    present = true;
                }

                // Get new values
                m_level = (level * 100)/scale;
                m_plugged = (plugged > 0);
                m_present = present;

                // Notify listener
                if (m_listener != null)
                {
                    m_listener.updateStatus(m_level, m_plugged, m_present);
                }
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }
    }

    public void acquireWakeLock()
    {
        // At most one lock is held, so a second acquire does nothing and one release balances any
        // number of acquires.
        if (m_wakeLock == null)
        {
            try
            {
                Debug.log(Debug.INFO, "[BatteryProvider::acquireWakeLock] Acquiring wake lock");
                PowerManager pwr = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may turn off; the tag
                // carries the package name.
                m_wakeLock = pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Briroto-" + m_context.getPackageName());
                m_wakeLock.acquire();
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }
    }

    public void releaseWakeLock()
    {
        if (m_wakeLock != null)
        {
            try
            {
                Debug.log(Debug.INFO, "[BatteryProvider::releaseWakeLock] Releasing wake lock");
                m_wakeLock.release();
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
            // Cleared even when release throws, so the next acquire creates a fresh lock.
            m_wakeLock = null;
        }
    }
}
