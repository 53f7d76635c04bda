/*
 * Turns hardware key presses into list selection changes, focus moves and page scrolls, and links
 * views for focus travel. init must run first: it stores key codes for the current AppVersion in
 * the static keycode_ fields, and the handle methods do nothing and return false until it has set
 * keycode_up. Each handle method consumes both the down and up event of a key it owns but acts
 * only on the down event. The focus helpers build on Android's focusSearch and FocusFinder.
 */
package de.velravik.util;

import android.app.Activity;
import android.os.Handler;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import de.velravik.maptrip.AppActivity;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.resource.ResourceManager;

/**
 * Keyhandling (normal and CarConnectivity) and some focus related things
 *
 */
public class KeyHandling
{
    /**
     * -1 marks a key as unassigned; Android key codes are never negative, so an unassigned field
     * never matches an event.
     */
    public static int keycode_up         = -1;
    public static int keycode_down       = -1;
    public static int keycode_left       = -1;
    public static int keycode_right      = -1;
    public static int keycode_turn_left  = -1;
    public static int keycode_turn_right = -1;
    public static int keycode_menu       = -1;
    public static int keycode_minimize 	 = -1;
    public static int keycode_settings	 = -1;
    public static int keycode_click		 = -1;
    
    private static boolean initialized = false;
    
    public static void init()
    {
    	AppVersion appVersion = MaptripApplication.getAppVersion();
    	if (appVersion != null)
    	{
	    	switch (appVersion)
		    {
		    	// Only this version assigns codes; the two THUMB buttons become the turn keys that
		    	// the handlers below treat as left and right.
		    	case MAPTRIP_IDRIVE:
		    		keycode_up         = KeyEvent.KEYCODE_DPAD_UP;
		    		keycode_down       = KeyEvent.KEYCODE_DPAD_DOWN;
		    		keycode_left       = KeyEvent.KEYCODE_DPAD_LEFT;
		    		keycode_right      = KeyEvent.KEYCODE_DPAD_RIGHT;
		    		keycode_turn_left  = KeyEvent.KEYCODE_BUTTON_THUMBL;
		    		keycode_turn_right = KeyEvent.KEYCODE_BUTTON_THUMBR;
		    		keycode_menu       = KeyEvent.KEYCODE_BUTTON_R1;
		    		keycode_minimize   = KeyEvent.KEYCODE_MENU;
		    		keycode_click      = KeyEvent.KEYCODE_ENTER; 
		    	break;
		    	
		    	default:
		    		
		    	break;
		    }
    	
	    	// Any other version leaves keycode_up at -1 and so initialized false. Fields are not
	    	// reset here, and a null AppVersion leaves initialized as it was.
	    	initialized = (keycode_up != -1); 
    	}
    }
    
    public static boolean isInitialized()
    {
    	return initialized;
    }
	
	/**
	 * Moves the list selection one item per key down event and returns true when it moved or on
	 * the matching key up; otherwise false, so the event can go on. With 5 items, selected 4, a
	 * right key gives no move and false; with no selection (position -1) left does nothing while
	 * right selects item 0. The view must not be null.
	 */
	public static boolean handleLeftRightListNavigation(KeyEvent event, AbsListView view, boolean alwaysUseLRForListItems)
	{
		boolean bret = false;
		
		if (initialized)
		{
			int  keyCode = event.getKeyCode();
			boolean keyUp =(event.getAction () == KeyEvent.ACTION_UP);
			
			if (keyCode == keycode_turn_left || keyCode == keycode_left)
			{
				if (keyUp)
				{
					bret = true; 
				}
				else
				{
					// With the flag set, the list takes focus before the selection changes, even
					// when the key then finds no item to move to.
					if (alwaysUseLRForListItems) focusView(view);
					
					if (view.getSelectedItemPosition() > 0)
					{
						view.setSelection(view.getSelectedItemPosition()-1);
						bret = true;
					}
				}
			}
			else if (keyCode == keycode_turn_right || keyCode == keycode_right)
			{
				if (keyUp)
				{
					bret = true;
				}
				else
				{
					if (alwaysUseLRForListItems) focusView(view);
					
					if (view.getSelectedItemPosition() < view.getCount()-1)
					{
						view.setSelection(view.getSelectedItemPosition()+1);
						bret = true;
					}
				}
			}
		}
		
		return bret;
	}

    /**
     * Only the turn keys move focus here; the dpad left and right codes are not handled. A down
     * event returns true even when no view could take focus.
     */
    public static boolean handleKeyNavigation(View viewRoot, KeyEvent event )
    {
    	boolean bret = false;
    	
    	if (KeyHandling.initialized && viewRoot != null && event != null)
    	{
	    	boolean keyUp = (event.getAction () == KeyEvent.ACTION_UP);
	    	ResourceManager rm = ResourceManager.Instance();
	    	
	    	if (rm != null)
	    	{
	    		int focusDir = -1;
	    		int keyCode = event.getKeyCode();
	    		
	    		if (keyCode == keycode_turn_left)
	    			focusDir = View.FOCUS_LEFT;
	    		else if (keyCode == keycode_turn_right)
	    			focusDir = View.FOCUS_RIGHT;
	    		
	    		if (focusDir != -1)
	    		{
		    		if (keyUp)
					{
						bret = true;
					}
		    		else
		    		{
		    			focusNextRoot(viewRoot, focusDir);
	            		bret = true;
	            	}
	    		}
	    	}
    	}
    	
    	return bret;
    }
    
    public static boolean handleKeyNavigationScrollView(ScrollView scrollView, KeyEvent event )
    {
    	boolean bret = false;
    	
    	// The scroll view must already hold focus; otherwise the event is left unhandled.
    	if (KeyHandling.initialized && scrollView != null && event != null && scrollView.hasFocus())
    	{
	    	boolean keyUp = (event.getAction () == KeyEvent.ACTION_UP);
	    	ResourceManager rm = ResourceManager.Instance();
	    	
	    	if (rm != null)
	    	{
	    		int scrollDir = -1;
	    		int keyCode = event.getKeyCode();
	    		
	    		if (keyCode == keycode_turn_left)
	    			scrollDir = View.FOCUS_UP;
	    		else if (keyCode == keycode_turn_right)
	    			scrollDir = View.FOCUS_DOWN;
	    		
	    		if (scrollDir != -1)
	    		{
		    		if (keyUp)
					{
						bret = true;
					}
		    		else
		    		{
		    			// Turn left pages up and turn right pages down; a false from pageScroll
		    			// leaves the down event unconsumed.
		    			bret = scrollView.pageScroll(scrollDir);
	            	}
	    		}
	    	}
    	}
    	
    	return bret;
    }
    
	private static void focusView(View view) 
	{
		if (!view.hasFocus())
		{
			view.requestFocus();
			view.setSelected(true);
		}
	}
	
	/**
	 * Posting defers the linking to a later pass of this thread's message queue, which needs a
	 * Looper on the calling thread. Afterwards left from the given view reaches the action bar
	 * item, and right from that item returns to it by its id.
	 */
	public static void makeActionbarFocusable(final AppActivity activity, final View lastViewBeforeFocusActionBar, final int actionBarItemIdToFocusFirst)
	{
		final Handler handler = new Handler();
		handler.post(new Runnable() {
            public void run() 
            {            
            	if (lastViewBeforeFocusActionBar != null)
            	{
	            	View actionBarItem = activity.findViewById(actionBarItemIdToFocusFirst);
	            	
	            	lastViewBeforeFocusActionBar.setNextFocusLeftId(actionBarItemIdToFocusFirst);
	            	actionBarItem.setNextFocusRightId(lastViewBeforeFocusActionBar.getId());
            	}
            }
        });
	}

	/**
	 * Pass -1 to leave a side unchanged; -1 is also Android's NO_ID.
	 */
	public static void setNextFocusLeftRight(final View view, final int nextFocusLeft, final int nextFocusRight)
	{
		final Handler handler = new Handler();
		handler.post(new Runnable() {
            public void run() 
            {            
            	if (view != null)
            	{
	            	if (nextFocusLeft != -1)
	            		view.setNextFocusLeftId(nextFocusLeft);
	            	
	            	if (nextFocusRight != -1)
	            		view.setNextFocusRightId(nextFocusRight);
            	}
            }
        });
	}

    public static View focusNextRight(Activity activity)
    {
    	View v = null;
    	
    	if (activity != null)
    	{
    		// Starts from the window's focused view; with none, null is passed on and null
    		// returned.
    		View root = activity.getWindow().getCurrentFocus();
            v = focusNextRight(root);
    	}
    	
    	return v;
    }
    
    public static View focusNextLeft(Activity activity)
    {
    	View v = null;
    	
    	if (activity != null)
    	{
    		View root = activity.getWindow().getCurrentFocus();
            v = focusNextLeft(root);
    	}
    	
    	return v;
    }
    
    /**
     * viewRoot must be a ViewGroup for the cast. With nothing focused, the first view in the
     * direction becomes the starting point and focusNext moves on from it, so the view after that
     * one gets focus.
     */
    public static View focusNextRoot(View viewRoot, int direction)
    {
    	View curFocus = Util.getFocusedChild(viewRoot);
    	
    	// if there was nothing with focus, search for a first child.
		if (curFocus == null)
		{
		    FocusFinder finder = FocusFinder.getInstance();
		    curFocus = finder.findNextFocus((ViewGroup)viewRoot, null, direction);
		}
		
	    return focusNext(viewRoot, curFocus, direction);
    }
    
    public static View focusNext(View viewRoot, View curFocus, int direction)
    {
    	View v = null;
    	
		// if nothing is currently focused, we cannot resolve the next one.
		if (curFocus != null)
		{
		    // focusSearch follows the view's own nextFocus ids and its parents; FocusFinder
		    // limited to viewRoot is the fallback. The found view is returned even if requestFocus
		    // declines it.
		    v = curFocus.focusSearch(direction);
		    
		    if (v == null) 
			{
			    FocusFinder finder = FocusFinder.getInstance();
			    v = finder.findNextFocus((ViewGroup)viewRoot, curFocus, direction);
			}
			if (v != null)
			{
			    v.requestFocus();
			}
		}

	    return v;
    }
    
    public static View focusNextRight(View viewRoot)
    {
    	View v = null;
    	
    	if (viewRoot != null)
    	{
		    v = viewRoot.focusSearch(View.FOCUS_RIGHT);
		    
		    if (v != null)
		    	v.requestFocus();
    	}
    	
	    return v;
    }
    
    public static View focusNextLeft(View viewRoot)
    {
    	View v = null;
    	
    	if (viewRoot != null)
    	{
		    v = viewRoot.focusSearch(View.FOCUS_LEFT);
		    
		    if (v != null)
		    	v.requestFocus();
    	}
    	
	    return v;
    }    
}
