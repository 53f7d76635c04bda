/*
 * ViewPager that only starts a page swipe when a touch goes down near its left or right edge, and
 * holds ApiHelper's total pause while a swipe or page change is under way. onInterceptTouchEvent
 * decides whether a gesture counts as a bezel swipe and sets isBezelSwipeDetected. onTouchEvent
 * forwards events to the ViewPager only while that flag is set and no blocking state is active
 * (swipe disabled, settling, map view switching, map config); otherwise it swallows the gesture
 * until its UP or CANCEL. The owner must feed scroll states into setViewPagerState for the
 * dragging and settling flags to change.
 */
package de.velravik.gui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.util.Log;

/**
 * ViewPager that extends the default to allow the detection of swipe from bezel<br/>
 * methods {@link #setViewPagerState} or {@link #setSwipeEventsDisabled} interfere with the swiping detection.
 */

public class BezelSwipeViewPager extends ViewPager
{
    /**
     * Sets the edge zone width as a fraction of the pager width, one seventh on each side.
     * Example: a 700 px wide pager treats an x below 100 or above 600 as the edge.
     */
    private static final int SWIPE_DETECT_FACTOR = 7;
    /**
     * True only while onRestoreInstanceState is running.
     */
    private boolean isRestoring = false;
    private boolean isSwipeDisabled = false;
    private boolean isViewPagerActive = false;
    private boolean isViewPagerSettling = false;
    private boolean isMapviewSwitching       = false;
    private boolean isDoingMapConfig = false;

    /**
     * Set on an edge ACTION_DOWN in onInterceptTouchEvent and cleared by onTouchEvent on UP or
     * CANCEL. While it is false, onTouchEvent consumes events without moving pages.
     */
    private boolean isBezelSwipeDetected = false;
    /**
     * Latched when any blocking state is seen during a detected swipe. It makes
     * onInterceptTouchEvent ignore events, and makes onTouchEvent swallow them, until the
     * gesture's UP or CANCEL.
     */
    private boolean waitingForActionUp = false;

    /**
     * Empty; both constructors call it.
     */
    public void init()
    {

    }
    
    public BezelSwipeViewPager(Context context)
    {
        super(context);
        init();
    }

    public BezelSwipeViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public void setSwipeEventsDisabled(boolean value)
    {
        Log.d("BezelSwipeViewPager", "setSwipeEventsDisabled " + value);
        isSwipeDisabled = value;
    }

    public boolean isSwipeEventsDisabled()
    {
        return isSwipeDisabled;
    }

    // while switching mapviews, touch events are not intercepted
    public void setMapviewSwitching(boolean active)
    {
        isMapviewSwitching = active;
        
        // Leaving map view switching lifts the API pause only when no page drag is active, so a
        // drag's pause is not cut short.
        if(ApiHelper.isInitialized() && !active && !isViewPagerActive && ApiHelper.Instance().isApiTotalPause())
        {
            ApiHelper.Instance().setApiTotalPause(false);
        }
    }

    public void setDoingMapConfig(boolean value)
    {
        Log.d("BezelSwipeViewPager", "setDoingMapConfig " + value);
        isDoingMapConfig = value;
    }

    public boolean isViewPagerActive()
    {
        return isViewPagerActive;
    }


    /**
     * This method is used to pause API commands while the ViewPager is being dragged<br/>
     * and sets the isViewPagerActive flag accordingly.
     * @param value use one of the <code>ViewPager.SCROLL_STATE_*</code>
     */
    public void setViewPagerState(int value)
    {
        // IDLE clears both flags and lifts the pause. DRAGGING marks the pager active and sets the
        // pause. SETTLING sets only the settling flag, which blocks interception until IDLE
        // arrives. Any other value changes nothing.
        switch (value)
        {
            case ViewPager.SCROLL_STATE_IDLE:
            {
                isViewPagerActive = false;
                isViewPagerSettling = false;
                if(ApiHelper.Instance() != null)
                {
                    ApiHelper.Instance().setApiTotalPause(false);
                }
                break;
            }
            case ViewPager.SCROLL_STATE_DRAGGING:
            {
                isViewPagerActive = true;
                isViewPagerSettling = false;
                if(ApiHelper.Instance() != null)
                {
                    if(!ApiHelper.Instance().isApiTotalPause())
                    {
                        ApiHelper.Instance().setApiTotalPause(true);
                    }
                }
                break;
            }
            case ViewPager.SCROLL_STATE_SETTLING:
            {
                isViewPagerSettling = true;
                break;
            }
            default:
                break;
        }

        Log.i("BezelSwipeViewPager", "setViewPagerState isViewPagerActive: " + isViewPagerActive);

    }

    // scroll position changes are ignored
    @Override
    public void setScrollX(int value)
    {
    }

    // scroll position changes are ignored
    @Override
    public void setScrollY(int value)
    {
    }

    // only release FLAG when UP has finished processing
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Masking strips the pointer index, so the action can be compared directly with the
        // ACTION_* constants.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Starts as true, so an event outside a bezel swipe, or one swallowed while waiting for
        // UP, is reported as consumed.
        boolean result = true;
        if(!isBezelSwipeDetected)
        {
            Log.v("BezelSwipeViewPager", "onTouchEvent RETURN no bezel swipe");
        }
        else
        {
            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                Log.d("BezelSwipeViewPager", "onTouchEvent detected SWIPE end");
                // Clearing the flag here limits it to one gesture; the UP itself is still
                // processed below.
                isBezelSwipeDetected = false;
            }

            // Any blocking state latches waitingForActionUp for the rest of the gesture, even if
            // that state ends before the UP arrives.
            if(isSwipeDisabled)
            {
                waitingForActionUp = true;
            }

            if(isViewPagerSettling)
            {
                waitingForActionUp = true;
            }
            if(isMapviewSwitching)
            {
                waitingForActionUp = true;
            }
            if(isDoingMapConfig)
            {
                waitingForActionUp = true;
            }

            if(waitingForActionUp)
            {
                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                {
                    Log.w("BezelSwipeViewPager", "waitingForActionUp  release FLAG ");
                    waitingForActionUp = false;
                }
            }
            else
            {
                Log.v("BezelSwipeViewPager", "onTouchEvent " + event);
                // An UP or CANCEL from a gesture that never turned into a drag lifts the pause set
                // when the edge touch began.
                if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && ApiHelper.Instance() != null && ApiHelper.Instance().isApiTotalPause() && !isViewPagerActive)
                {
                    ApiHelper.Instance().setApiTotalPause(false);
                    Log.d("BezelSwipeViewPager", "onTouchEvent disable API pause");
                }
                // If the superclass throws, result stays false and the event is reported as not
                // consumed.
                result = false;
                try
                {
                    result = super.onTouchEvent(event);
                }
                catch(IllegalArgumentException e)
                {
                    // pointerIndex out of range
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // if swipe is disabled, ignore the event
        if(isSwipeDisabled)
        {
            Log.w("BezelSwipeViewPager", "isSwipeDisabled - ignoring event " + ev);
            return false;
        }
        else if(isViewPagerSettling)
        {
            Log.w("BezelSwipeViewPager", "isViewPagerSettling - ignoring event " + ev);
            return false;
        }
        else if(isMapviewSwitching)
        {
            Log.w("BezelSwipeViewPager", "isMapviewSwitching - ignoring event " + ev);
            return false;
        }
        else if(isDoingMapConfig)
        {
            Log.w("BezelSwipeViewPager", "isDoingMapConfig - ignoring event " + ev);
            return false;
        }
        else if(waitingForActionUp)
        {
            Log.w("BezelSwipeViewPager", "waitingForActionUp - ignoring event " + ev);
            return false;
        }
        else
        {
            Log.v("BezelSwipeViewPager", "onInterceptTouchEvent " + ev);

        }
        // Without an adapter, with a single page, or with two pointers down, no swipe is possible
        // and nothing is intercepted.
        if(getAdapter() == null)
        {
            return false;
        }
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        int fragments = getAdapter().getCount();
        if(fragments == 1 || ev.getPointerCount() == 2)
        {
            return false;
        }
        final float x = ev.getX();
        final float width = getWidth();
        boolean intercepted = false;
        // touches starting away from the left and right border are not intercepted
        if (action == MotionEvent.ACTION_DOWN && x < width - width / SWIPE_DETECT_FACTOR && x > width / SWIPE_DETECT_FACTOR)
        {
            Log.d("BezelSwipeViewPager", "onInterceptTouchEvent RETURN");
            return false;
        }
        else
        {
            if(!isViewPagerActive)
            {
                // An edge DOWN while no drag is running starts a bezel swipe and pauses the API at
                // once, before the pager has moved.
                if((x > width - width / SWIPE_DETECT_FACTOR || x < width / SWIPE_DETECT_FACTOR) && action == MotionEvent.ACTION_DOWN)
                {
                    isBezelSwipeDetected = true;
                    Log.d("BezelSwipeViewPager", "onInterceptTouchEvent detected SWIPE start");
                    if(ApiHelper.Instance() != null)
                    {
                        ApiHelper.Instance().setApiTotalPause(true);
                    }
                }
                // The pause is only read and lifted when an ApiHelper instance exists.
                if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && ApiHelper.Instance() != null && ApiHelper.Instance().isApiTotalPause())
                {
                    Log.d("BezelSwipeViewPager", "onInterceptTouchEvent detected SWIPE end");
                    if(ApiHelper.Instance() != null)
                    {
                        ApiHelper.Instance().setApiTotalPause(false);
                    }
                }
            }
            // Only a detected bezel swipe reaches ViewPager's own drag detection; any other
            // gesture stays with the child views.
            if(isBezelSwipeDetected)
            {
                try
                {
                    intercepted = super.onInterceptTouchEvent(ev);
                }
                catch (Exception e)
                {
                    // pointerIndex out of range
                    intercepted = false;
                }
            }
            else
            {
                Log.d("BezelSwipeViewPager", "onInterceptTouchEvent RETURN");
            }
        }
        return intercepted;
    };

    /**
     * @return true while the instance state is being restored
     */
    public boolean isRestoring()
    {
        return isRestoring;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // The flag brackets the superclass restore, so code called during the restore can detect
        // it through isRestoring.
        isRestoring = true;
        super.onRestoreInstanceState(state);
        isRestoring = false;
    }
    
    /**
     * Page changes run with the API paused, and the pause is lifted afterwards even if it was
     * already set beforehand. Without an ApiHelper instance the call is dropped and the page does
     * not change.
     */
    @Override
    public void setCurrentItem(int item)
    {
        if (ApiHelper.Instance() != null)
        {
            if(!ApiHelper.Instance().isApiTotalPause())
            {		        
                ApiHelper.Instance().setApiTotalPause(true);
            }
            super.setCurrentItem(item);
            ApiHelper.Instance().setApiTotalPause(false);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll)
    {
        if (ApiHelper.Instance() != null)
        {
            if(!ApiHelper.Instance().isApiTotalPause())
            {		        
                ApiHelper.Instance().setApiTotalPause(true);
            }
            super.setCurrentItem(item, smoothScroll);
            ApiHelper.Instance().setApiTotalPause(false);
        }
    }
}
