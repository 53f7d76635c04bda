/*
 * Traces a support-library Fragment through its lifecycle, menu, view and activity callbacks. Each
 * override first reports its runtime class and arguments to LogFlow.logMethod, then calls the
 * matching Fragment method with the same values and returns its result unchanged. Because
 * logMethod names the frame just above its own, moving the call into a helper would log the
 * helper's name instead.
 */
package com.briroto.android.logflow;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

@SuppressWarnings("unused")
public class LogFragment extends Fragment
{
    /**
     * The constructor shows up as <init> in the log. No arguments are passed, so the line reads
     * LogFragment.<init>(), or uses a subclass's simple name when one is instantiated.
     */
    public LogFragment() {
        LogFlow.logMethod(this.getClass(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A Bundle that is null prints as null, since logMethod checks each element before calling
        // toString.
        LogFlow.logMethod(this.getClass(), new Object[]{savedInstanceState});
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogFlow.logMethod(this.getClass(), new Object[]{requestCode, resultCode, data});
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        // The Activity is printed with its toString before super attaches, so the line comes
        // before any attach work done by Fragment.
        LogFlow.logMethod(this.getClass(), new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogFlow.logMethod(this.getClass(), new Object[]{newConfig});
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Logged before super decides, so the line appears whether or not the item is handled. The
        // boolean answer is not logged.
        LogFlow.logMethod(this.getClass(), new Object[]{item});
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogFlow.logMethod(this.getClass(), new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Arguments are boxed into a three-element array. With transit 0, enter true and nextAnim
        // 0, the line is LogFragment.onCreateAnimation(0, true, 0).
        LogFlow.logMethod(this.getClass(), new Object[]{transit, enter, nextAnim});
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        LogFlow.logMethod(this.getClass(), new Object[]{menu, v, menuInfo});
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogFlow.logMethod(this.getClass(), new Object[]{menu, inflater});
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The View returned by super is not logged. Only inflater, container and
        // savedInstanceState appear, joined by ", ".
        LogFlow.logMethod(this.getClass(), new Object[]{inflater, container, savedInstanceState});
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Calls with no arguments pass null rather than an empty array. logMethod treats a null
        // array as zero parameters, giving onDestroy().
        LogFlow.logMethod(this.getClass(), null);
        super.onDestroy();
    }

    @Override
    public void onDestroyOptionsMenu() {
        LogFlow.logMethod(this.getClass(), null);
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        LogFlow.logMethod(this.getClass(), null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        LogFlow.logMethod(this.getClass(), null);
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The boolean is printed as true or false, for example LogFragment.onHiddenChanged(true).
        LogFlow.logMethod(this.getClass(), new Object[]{hidden});
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        LogFlow.logMethod(this.getClass(), new Object[]{activity, attrs, savedInstanceState});
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        LogFlow.logMethod(this.getClass(), null);
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is logged, but whether super reports it as consumed is not.
        LogFlow.logMethod(this.getClass(), new Object[]{item});
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        LogFlow.logMethod(this.getClass(), new Object[]{menu});
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPause() {
        LogFlow.logMethod(this.getClass(), null);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogFlow.logMethod(this.getClass(), new Object[]{menu});
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        LogFlow.logMethod(this.getClass(), null);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // outState is printed before super writes to it, so the line does not show what super
        // saves.
        LogFlow.logMethod(this.getClass(), new Object[]{outState});
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        LogFlow.logMethod(this.getClass(), null);
        super.onStart();
    }

    @Override
    public void onStop() {
        LogFlow.logMethod(this.getClass(), null);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view and the possibly null Bundle print in declared order.
        LogFlow.logMethod(this.getClass(), new Object[]{view, savedInstanceState});
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        LogFlow.logMethod(this.getClass(), new Object[]{savedInstanceState});
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        // The args Bundle, or null, is printed before super stores it.
        LogFlow.logMethod(this.getClass(), new Object[]{args});
        super.setArguments(args);
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        LogFlow.logMethod(this.getClass(), new Object[]{hasMenu});
        super.setHasOptionsMenu(hasMenu);
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        LogFlow.logMethod(this.getClass(), new Object[]{state});
        super.setInitialSavedState(state);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        LogFlow.logMethod(this.getClass(), new Object[]{menuVisible});
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setRetainInstance(boolean retain) {
        LogFlow.logMethod(this.getClass(), new Object[]{retain});
        super.setRetainInstance(retain);
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // The fragment and the request code are printed, separated by ", ".
        LogFlow.logMethod(this.getClass(), new Object[]{fragment, requestCode});
        super.setTargetFragment(fragment, requestCode);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogFlow.logMethod(this.getClass(), new Object[]{isVisibleToUser});
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void startActivity(Intent intent) {
        LogFlow.logMethod(this.getClass(), new Object[]{intent});
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The line is written before super starts the activity, even if that call then throws.
        LogFlow.logMethod(this.getClass(), new Object[]{intent, requestCode});
        super.startActivityForResult(intent, requestCode);
    }
}
