/*
 * Wraps a support-library FragmentActivity so that each overridden lifecycle callback, menu, key,
 * touch and window hook, and each overridden activity, service and broadcast call, first hands the
 * runtime class and its arguments to LogFlow.logMethod and then delegates to the superclass with
 * the same arguments. Subclasses extend it instead of FragmentActivity to have these calls traced.
 * Because this.getClass() is evaluated at run time, calls carry the concrete subclass, not this
 * class. No state is kept here, and return values come from super unchanged, so behaviour matches
 * a plain FragmentActivity apart from the added LogFlow calls.
 */
package com.briroto.android.logflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Every override below has the same two steps, LogFlow call then super call. A subclass that
 * overrides one of these methods must still call super, or that method's LogFlow call is skipped
 * along with the framework behaviour.
 */
public class LogFragmentActivity extends FragmentActivity
{
    public LogFragmentActivity()
    {
        // Construction happens before onCreate, so this is the first call for each instance. The
        // cast to Object[] passes a null argument array rather than an array holding one null
        // element, the form every no-argument hook below also uses.
        LogFlow.logMethod(this.getClass(), (Object[])null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode and resultCode are boxed to Integer for the call, so a result with
        // requestCode 7 and resultCode -1 reaches LogFlow as Integer 7, Integer -1 and the Intent,
        // which may be null.
        LogFlow.logMethod(this.getClass(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        LogFlow.logMethod(this.getClass(), theme, resid, first);
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        // Runs once for each support Fragment attached to this activity, so attaching two
        // fragments gives two calls.
        LogFlow.logMethod(this.getClass(), fragment);
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onBackPressed();
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title)
    {
        LogFlow.logMethod(this.getClass(), childActivity, title);
        super.onChildTitleChanged(childActivity, title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        LogFlow.logMethod(this.getClass(), newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onContentChanged()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onContentChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        LogFlow.logMethod(this.getClass(), item);
        // The boolean from super is returned as is, so whether the selection counts as consumed is
        // decided by the framework or a subclass, never by the logging.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        LogFlow.logMethod(this.getClass(), menu);
        super.onContextMenuClosed(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // LogFlow is called before super.onCreate, so the call happens even if super throws. A
        // subclass gets it at the point where its own onCreate calls super.
        LogFlow.logMethod(this.getClass(), savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        LogFlow.logMethod(this.getClass(), menu, v, menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public CharSequence onCreateDescription()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        return (super.onCreateDescription());
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        LogFlow.logMethod(this.getClass(), id);
        // id is boxed to Integer. The Dialog built by super, null when none is built, is passed
        // straight back.
        return (super.onCreateDialog(id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        LogFlow.logMethod(this.getClass(), menu);
        return (super.onCreateOptionsMenu(menu));

    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        LogFlow.logMethod(this.getClass(), featureId, menu);
        return (super.onCreatePanelMenu(featureId, menu));
    }

    @Override
    public View onCreatePanelView(int featureId)
    {
        LogFlow.logMethod(this.getClass(), featureId);
        return (super.onCreatePanelView(featureId));
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
    {
        LogFlow.logMethod(this.getClass(), outBitmap, canvas);
        return (super.onCreateThumbnail(outBitmap, canvas));
    }

    @Override
    protected void onDestroy()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key press dispatched to the activity and not consumed earlier reaches here,
        // including auto-repeat downs, so each one gives a separate LogFlow call.
        LogFlow.logMethod(this.getClass(), keyCode, event);
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // keyCode and repeatCount are both boxed, so keyCode 66 with repeatCount 3 arrives as
        // Integer 66, Integer 3, followed by the event.
        LogFlow.logMethod(this.getClass(), keyCode, repeatCount, event);
        return (super.onKeyMultiple(keyCode, repeatCount, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        LogFlow.logMethod(this.getClass(), keyCode, event);
        return (super.onKeyUp(keyCode, event));
    }

    @Override
    public void onLowMemory()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onLowMemory();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        LogFlow.logMethod(this.getClass(), featureId, item);
        return (super.onMenuItemSelected(featureId, item));
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        LogFlow.logMethod(this.getClass(), featureId, menu);
        return (super.onMenuOpened(featureId, menu));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        LogFlow.logMethod(this.getClass(), intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        LogFlow.logMethod(this.getClass(), item);
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        LogFlow.logMethod(this.getClass(), menu);
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu)
    {
        LogFlow.logMethod(this.getClass(), featureId, menu);
        super.onPanelClosed(featureId, menu);
    }

    @Override
    protected void onPause()
    {
        // No-argument hooks like this one pass only the class, so consecutive entries are told
        // apart by which method made the call.
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        LogFlow.logMethod(this.getClass(), savedInstanceState);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onPostResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        LogFlow.logMethod(this.getClass(), id, dialog);
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        LogFlow.logMethod(this.getClass(), menu);
        // Runs each time the menu is about to be shown, not just once, so repeated openings give
        // repeated calls.
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu)
    {
        LogFlow.logMethod(this.getClass(), featureId, view, menu);
        return (super.onPreparePanel(featureId, view, menu));
    }

    @Override
    protected void onRestart()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The framework calls this only when saved state exists, so savedInstanceState is non-null
        // here, unlike in onCreate and onPostCreate, where it is null on a fresh start.
        LogFlow.logMethod(this.getClass(), savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onResume();
    }

    @Override
    protected void onResumeFragments()
    {
        // Logged before super resumes the attached fragments, so this call comes before any
        // fragment resume callbacks triggered by super.
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onResumeFragments();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        // Whatever super returns, null unless a subclass overrides this, is the object kept across
        // a configuration change, so it is returned without change.
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // LogFlow receives the Bundle before super writes the view and fragment state into it.
        LogFlow.logMethod(this.getClass(), outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        return (super.onSearchRequested());
    }

    @Override
    protected void onStart()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        // color is boxed to Integer and passed with the title in the same order as the parameters.
        LogFlow.logMethod(this.getClass(), title, color);
        super.onTitleChanged(title, color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Reached only for touch events that no view consumed. Each such MotionEvent gives one
        // LogFlow call, and the framework's return value decides whether it counts as handled.
        LogFlow.logMethod(this.getClass(), event);
        return (super.onTouchEvent(event));
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        LogFlow.logMethod(this.getClass(), event);
        return (super.onTrackballEvent(event));
    }

    @Override
    public void onUserInteraction()
    {
        // Dispatch calls this before passing a key or touch-down event on, so when both run, this
        // call comes before the matching onKeyDown or onTouchEvent call.
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onUserInteraction();
    }

    @Override
    protected void onUserLeaveHint()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params)
    {
        LogFlow.logMethod(this.getClass(), params);
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // hasFocus is boxed to Boolean. Gaining and losing focus each give a separate call.
        LogFlow.logMethod(this.getClass(), hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags)
    {
        // The boolean from super tells whether binding started. conn is the same object later
        // given to unbindService, so the bind and unbind calls can be matched by it.
        LogFlow.logMethod(this.getClass(), service, conn, flags);
        return (super.bindService(service, conn, flags));
    }

    @Override
    public void finish()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        // Reached both from direct calls by app code and from framework paths that finish the
        // activity; the call is made before super starts finishing.
        super.finish();
    }

    @Override
    public void finishActivity(int requestCode)
    {
        LogFlow.logMethod(this.getClass(), requestCode);
        super.finishActivity(requestCode);
    }

    @Override
    public void finishActivityFromChild(Activity child, int requestCode)
    {
        LogFlow.logMethod(this.getClass(), child, requestCode);
        super.finishActivityFromChild(child, requestCode);
    }

    @Override
    public void finishFromChild(Activity child)
    {
        LogFlow.logMethod(this.getClass(), child);
        super.finishFromChild(child);

    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot)
    {
        // nonRoot is boxed to Boolean. The boolean from super, whether the task actually moved, is
        // returned unchanged.
        LogFlow.logMethod(this.getClass(), nonRoot);
        return (super.moveTaskToBack(nonRoot));
    }

    @Override
    public void openContextMenu(View view)
    {
        LogFlow.logMethod(this.getClass(), view);
        super.openContextMenu(view);
    }

    @Override
    public void openOptionsMenu()
    {
        LogFlow.logMethod(this.getClass(), (Object[])null);
        super.openOptionsMenu();
    }

    @Override
    public void sendBroadcast(Intent intent)
    {
        // Each sendBroadcast and sendOrderedBroadcast overload is overridden separately, so each
        // passes exactly the arguments its caller supplied.
        LogFlow.logMethod(this.getClass(), intent);
        super.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission)
    {
        LogFlow.logMethod(this.getClass(), intent, receiverPermission);
        super.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission)
    {
        LogFlow.logMethod(this.getClass(), intent, receiverPermission);
        super.sendOrderedBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission,
        BroadcastReceiver resultReceiver, Handler scheduler, int initialCode,
        String initialData, Bundle initialExtras)
    {
        // All seven arguments go to LogFlow in declared order, with initialCode boxed.
        // resultReceiver, scheduler, initialData and initialExtras are passed on even when they
        // are null.
        LogFlow.logMethod(this.getClass(), intent, receiverPermission,
            resultReceiver, scheduler, initialCode, initialData, initialExtras);
        super.sendOrderedBroadcast(intent, receiverPermission, resultReceiver,
            scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendStickyBroadcast(Intent intent)
    {
        LogFlow.logMethod(this.getClass(), intent);
        super.sendStickyBroadcast(intent);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Each of the three setContentView overloads makes its own call. layoutResID goes as a
        // boxed Integer resource id.
        LogFlow.logMethod(this.getClass(), layoutResID);
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        LogFlow.logMethod(this.getClass(), view);
        // The View is passed before super installs it, so the call is made even if installing it
        // fails.
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        LogFlow.logMethod(this.getClass(), view, params);
        super.setContentView(view, params);
    }

    @Override
    public void setIntent(Intent newIntent)
    {
        LogFlow.logMethod(this.getClass(), newIntent);
        super.setIntent(newIntent);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
        LogFlow.logMethod(this.getClass(), requestedOrientation);
        // Changing orientation may restart the activity, so this call can come before a fresh
        // round of lifecycle calls from a new instance.
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void setTheme(int resid)
    {
        LogFlow.logMethod(this.getClass(), resid);
        super.setTheme(resid);
    }

    @Override
    public void setVisible(boolean visible)
    {
        LogFlow.logMethod(this.getClass(), visible);
        super.setVisible(visible);
    }

    @Override
    public void startActivity(Intent intent)
    {
        // The Intent is passed before super, so a launch that throws, for example when no activity
        // matches the Intent, has still been passed to LogFlow.
        LogFlow.logMethod(this.getClass(), intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // For calls made directly on the activity, the same requestCode later comes back to
        // onActivityResult, so the two calls can be paired by it.
        LogFlow.logMethod(this.getClass(), intent, requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode)
    {
        LogFlow.logMethod(this.getClass(), child, intent, requestCode);
        super.startActivityFromChild(child, intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
    {
        LogFlow.logMethod(this.getClass(), fragment, intent, requestCode);
        // The fragment, Intent and requestCode are passed as received, before super does its own
        // handling of the request code.
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode)
    {
        LogFlow.logMethod(this.getClass(), intent, requestCode);
        // The boolean from super, whether a new activity was started, is returned unchanged.
        return (super.startActivityIfNeeded(intent, requestCode));
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent)
    {
        LogFlow.logMethod(this.getClass(), intent);
        return (super.startNextMatchingActivity(intent));
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
        Bundle appSearchData, boolean globalSearch)
    {
        // Both booleans are boxed and all four arguments keep their declared order.
        LogFlow.logMethod(this.getClass(), initialQuery, selectInitialQuery,
            appSearchData, globalSearch);
        super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    @Override
    public ComponentName startService(Intent service)
    {
        LogFlow.logMethod(this.getClass(), service);
        // The ComponentName from super, null when no matching service exists, is returned
        // unchanged.
        return (super.startService(service));
    }

    @Override
    public boolean stopService(Intent name)
    {
        LogFlow.logMethod(this.getClass(), name);
        // The boolean from super, whether a running service was asked to stop, is returned
        // unchanged.
        return (super.stopService(name));
    }

    @Override
    public void unbindService(ServiceConnection conn)
    {
        // conn is passed before super, so an unbind that throws for a connection that was never
        // bound has still been passed to LogFlow.
        LogFlow.logMethod(this.getClass(), conn);
        super.unbindService(conn);
    }
}
