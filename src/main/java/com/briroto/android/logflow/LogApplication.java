/*
 * Logs an app's Application lifecycle and context calls as they happen. Each override passes its
 * runtime class and arguments to LogFlow.logMethod, which reads the calling method's name from the
 * stack and writes one info line under the tag "flow". Only then does the override run the
 * superclass method, so the app behaves as before, with logging added.
 */
package com.briroto.android.logflow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;

@SuppressWarnings("unused")
public class LogApplication extends Application
{
    /**
     * The logged method name comes from the stack frame, so the constructor appears as <init>. The
     * bare null reaches logMethod as a null array, which gives empty parentheses:
     * LogApplication.<init>().
     */
    public LogApplication() {
        LogFlow.logMethod(this.getClass(), null);
    }

    @Override
    public void onCreate() {
        LogFlow.logMethod(this.getClass(), null);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        LogFlow.logMethod(this.getClass(), null);
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogFlow.logMethod(this.getClass(), null);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        LogFlow.logMethod(this.getClass(), null);
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // The int is boxed into the array, so a level of 40 is logged as
        // LogApplication.onTrimMemory(40).
        LogFlow.logMethod(this.getClass(), new Object[]{level});
        super.onTrimMemory(level);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The Context is printed with its toString. A null base would print as the word null
        // rather than throw inside logMethod.
        LogFlow.logMethod(this.getClass(), new Object[]{base});
        super.attachBaseContext(base);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // The line is written before super runs, so it appears even if binding throws. The
        // returned boolean is never logged.
        LogFlow.logMethod(this.getClass(), new Object[]{service, conn, flags});
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        LogFlow.logMethod(this.getClass(), new Object[]{conn});
        super.unbindService(conn);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LogFlow.logMethod(this.getClass(), new Object[]{receiver, filter});
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        LogFlow.logMethod(this.getClass(), new Object[]{receiver, filter, broadcastPermission, scheduler});
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        LogFlow.logMethod(this.getClass(), new Object[]{receiver});
        super.unregisterReceiver(receiver);
    }

    @Override
    public void setTheme(int resid) {
        LogFlow.logMethod(this.getClass(), new Object[]{resid});
        super.setTheme(resid);
    }
}
