package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

/**
 * Watches for manual clock changes. On a real jump it resets the server time bias and posts to the
 * server again.
 */
class TimeSetReceiver extends BroadcastReceiver
{
    final BrirotoServiceWrapper owner;

    TimeSetReceiver(BrirotoServiceWrapper parent)
    {
        owner = parent;
    }

    public void register(Context context)
    {
        _context = context;

        // Initialize our current values.
        _lastWallClock = System.currentTimeMillis();
        _lastElapsedTime = SystemClock.elapsedRealtime();

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        _context.registerReceiver(this, filter);
    }

    public void stop()
    {
        // Throws if register() was never called, since _context is still null.
        _context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Note that we perform this check ourselves in case the action passed in wasn't
        // entirely correct.
        String action = intent.getAction();
        boolean isSet = Intent.ACTION_TIME_CHANGED.equals(action);
        if (isSet)
        {
            // Make sure that we have been turned on.
            boolean isEnabled = BrirotoService.isTimeSynchronizationEnabled();
            if (isEnabled)
            {
                // We'll terminate the test at this point if there is no currently active Briroto instance.
                if (BrirotoService._briroto != null)
                {
                    // Check to see if there was actually a clock jump.
                    boolean isClockJump = isClockJump();
                    if (isClockJump)
                    {
                        // Reset the time bias and post to the server to re-synchronize.
                        BrirotoService._briroto.getCorrectedTime().flushBiasSetFlag();
                        BrirotoService._briroto.getServerPost().doPost();
                    }
                }
            }
        }
    }

    private boolean isClockJump()
    {
        long currentWallClock = System.currentTimeMillis();
        long currentElapsedTime = SystemClock.elapsedRealtime();

        // A jump is the gap between how far wall time moved and how far elapsed time moved. For
        // example, wall time +10 min with elapsed time +1 min gives a 9 min gap, which is over 5
        // min and counts as a jump.
        boolean isClockJump = Math.abs((currentWallClock - _lastWallClock) - (currentElapsedTime - _lastElapsedTime)) > CLOCK_JUMP_TOLERANCE_MILLIS;
        // The baseline is updated on every check, so each jump is compared against the previous
        // broadcast.
        _lastWallClock = currentWallClock;
        _lastElapsedTime = currentElapsedTime;

        return isClockJump;
    }

    private Context _context;

    private long _lastWallClock = -1;
    private long _lastElapsedTime = -1;

    // From the docs, "There is no guarantee that SystemClock.elapsedRealtime() and
    // System.currentTimeMillis() will advance at exactly the same rate, so if you
    // schedule an alarm to go off in an hour, it's possible for the times to drift
    // and for the alarm to go off a little early or late."
    private static final long CLOCK_JUMP_TOLERANCE_MILLIS = 5 * 60 * 1000;
}
