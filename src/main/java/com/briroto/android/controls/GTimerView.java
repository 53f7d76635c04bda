/*
 * Provides a circular dial control on which the user drags a thumb around a ring to choose a
 * duration that snaps to fixed ticks from 0 to 240 minutes. The view can either show a fixed
 * duration or count down to an expire time: a one-second runnable recomputes the remaining time
 * and feeds it through the same setDuration path that touch input uses. Touches go through a
 * GestureDetector into handleRotationMotion, which moves the thumb angle freely and snaps the
 * duration to the nearest tick. On release, onTouchEvent snaps the thumb itself. Shared state is
 * the angle `_rotation`, the duration `_duration` and the expire time `_expireTime`. computeLayout
 * must run (on size or padding change) before onDraw, since drawing reads only the geometry it
 * caches.
 */
package com.briroto.android.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.briroto.android.hal.Reflection$_MotionEvent;

import java.lang.reflect.Method;
import java.util.Vector;

public class GTimerView extends View
{
    /**
     * Interface for getting notifications about duration change
     */
    public interface OnDurationChangedListener
    {
        /**
         * Called when duration changes
         * @param view View where duration changed
         * @param duration New duration
         */
        void onDurationChanged(GTimerView view, int duration);
    }

    /**
     * Interface for getting notifications about expire time
     */
    public interface OnExpireTimeChangedListener
    {
        /**
         * Called when expire time changes
         * @param view View where expire time changed
         * @param expireTime New expire time
         */
        void onExpireTimeChanged(GTimerView view, long expireTime);
    }

    /**
     * Interface for getting notifications about user action completion
     */
    public interface OnUserActionCompleteListener
    {
        /**
         * Called when user has changed duration or expire time
         * @param view View where user has changed value
         */
        void onUserActionComplete(GTimerView view);
    }

    /**
     * Both constants are plain millisecond counts: 3,600,000 and 60,000.
     */
    private static final long MS_PER_HOUR   = 60 * 60 * 1000;
    private static final long MS_PER_MINUTE = 60 * 1000;

    /**
     * The first glyph labels the zero tick and the center in duration mode; the second,
     * EXPIRE_CHAR, replaces it in modify mode.
     */
    private static final char CHECK_CHAR  = '\u2714';
    private static final char EXPIRE_CHAR = '\u2718';

    /**
     * When set through setTimeProvider, it replaces System.currentTimeMillis in getTime for both
     * countdown and expire-time calculations.
     */
    public interface TimeProvider
    {
        /**
         * Used for supplying alternate time sources to the end point.
         * @return  Time in unix milliseconds
         */
        public long getTime();
    }

    /**
     * One dial position: `_rotation` is its angle in radians measured clockwise on screen from the
     * positive x axis, `_duration` its value in milliseconds, and `_visible` whether onDraw prints
     * a label for it.
     */
    private class Tick
    {
        private boolean  _visible;
        private double   _rotation;
        private int      _duration;

        private Tick(boolean visible, double rotation, int duration)
        {
            _visible  = visible;
            _rotation = rotation;
            _duration = duration;
        }
    }

    /**
     * Maps gesture callbacks to handleRotationMotion with different flags: down and scroll use the
     * wider hit ring, down and tap also set the angle directly, and only scroll applies the
     * wrap-around guard.
     */
    private class TimerGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return handleRotationMotion(e.getX(), e.getY(), true, true);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return handleRotationMotion(e2.getX(), e2.getY(), true, false);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Returning false lets onTouchEvent fall through to its up/cancel branch, which snaps
            // the thumb to the nearest tick.
            handleRotationMotion(e.getX(), e.getY(), false, true);
            return false;
        }
    }

    /**
     * Reposts itself after each run, so once started it fires about every second until stopTimer
     * removes it.
     */
    private class TimerRunnable implements Runnable
    {
        @Override
        public void run()
        {
            timerAction();
            GTimerView.this.postDelayed(this, 1000);
        }
    }

    private boolean  _showTicks                   = true;
    /**
     * -1 means no duration has been set yet; getExpireTime then returns 0 when no expire time
     * exists either.
     */
    private int      _duration                    = -1;

    /**
     * Absolute expire time in milliseconds; any value above 0 means countdown mode, and
     * stopCountdown resets it to 0.
     */
    private long                           _expireTime;
    /**
     * Last value passed to the expire-time listener, so the same value is not reported twice in a
     * row.
     */
    private long                           _lastExpireTime;
    /**
     * Non-null exactly while a TimerRunnable is posted; startTimerIfNeeded checks it so at most
     * one is posted at a time.
     */
    private TimerRunnable                  _runnable;

    /**
     * Cached because onMeasure clamps against these values, and the overrides below keep them in
     * step with the View's own minimums.
     */
    private int      _minWidth;
    private int      _minHeight;
    private int      _maxWidth   = Integer.MAX_VALUE;
    private int      _maxHeight  = Integer.MAX_VALUE;

    /**
     * True after setModifyMode; it switches the zero glyph from the check mark to the expire mark
     * in onDraw.
     */
    private boolean  _modifyMode;
    private TimeProvider                   _timeProvider;

    private int      _padLeft;
    private int      _padRight;
    private int      _padTop;
    private int      _padBottom;

    /**
     * Width and height inside the padding; `_bodySize` is the smaller of the two and bounds the
     * touch ring in handleRotationMotion.
     */
    private float    _bodyWidth;
    private float    _bodyHeight;
    private float    _bodySize;

    /**
     * Label cell size used to keep room for tick labels around the track; both are 0 when ticks
     * are hidden.
     */
    private float    _cxText;
    private float    _cyText;
    private float    _xCenter;
    private float    _yCenter;
    private float    _tickHeight;

    /**
     * Square bounds of the ring, centered on the body, used for the background and fill drawables
     * and the fill arc.
     */
    private float    _trackLeft;
    private float    _trackRight;
    private float    _trackTop;
    private float    _trackBottom;
    private float    _trackSize;
    private float    _outerRadius;
    private float    _middleRadius;
    private float    _innerRadius;
    private float    _thumbRadius;

    // Radii used to place the tick labels around the track
    private float _textRadiusEdgeX;
    private float _textRadiusCenterY;

    /**
     * Current thumb angle in radians. While dragging it follows the finger between ticks; after
     * release it equals a tick angle.
     */
    private double               _rotation;
    /**
     * Must stay sorted by ascending angle and ascending duration, because getTick and getRotation
     * both scan it in order and stop at the first larger entry.
     */
    private Vector<Tick>   _ticks;

    private float    _slideRatio;
    /**
     * Set by any accepted touch motion and cleared once the release branch has notified the
     * user-action listener.
     */
    private boolean  _userModified;

    private Paint         _paint;
    private GestureDetector _gestureDetector;
    private int             _tickColorPrimary;
    private int             _tickColorSecondary;

    private Drawable   _gBackDrawable;
    private Drawable   _gFillDrawable;
    private Drawable   _durationCircle;
    private Drawable   _thumbDrawable;

    private OnDurationChangedListener      _onDurationChangedListener;
    private OnExpireTimeChangedListener    _onExpireTimeChangedListener;
    private OnUserActionCompleteListener   _onUserActionCompleteListener;

    private Typeface _normalTypeface;
    private Typeface _boldTypeface;

    public GTimerView(Context context)
    {
        this(context, null);
    }

    public GTimerView(Context context, AttributeSet attrs)
    {
        // Passes the theme attribute as the default style so unstyled instances still pick up
        // themed values.
        this(context, attrs, R.attr.brirotoTimerStyle);
    }

    @SuppressWarnings("PointlessArithmeticExpression")
    public GTimerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Invokes setLayerType reflectively; if the method is not present, the lookup throws and
        // the view keeps its default layer.
        setLayerTypeIfPossible(this, LAYER_TYPE_SOFTWARE, null);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrirotoTimer, defStyle, 0);

        // Get data from XML
        _maxWidth  = a.getDimensionPixelSize(R.styleable.BrirotoTimer_android_maxWidth, _maxWidth);
        _maxHeight = a.getDimensionPixelSize(R.styleable.BrirotoTimer_android_maxHeight, _maxHeight);
        // The show-ticks flag is read from the attribute slot named includeFontPadding in this
        // styleable and defaults to true.
        _showTicks = a.getBoolean(R.styleable.BrirotoTimer_android_includeFontPadding, true);
        a.recycle();

        // Create gesture detector
        _gestureDetector = new GestureDetector(context, new TimerGestureListener());

        // Load resources
        final Resources res = getResources();
        _gBackDrawable     = res.getDrawable(R.drawable.briroto_timer_g_bg);
        _gFillDrawable     = res.getDrawable(R.drawable.briroto_timer_g_fill);
        _durationCircle    = res.getDrawable(R.drawable.briroto_timer_duration);
        _thumbDrawable     = res.getDrawable(R.drawable.briroto_timer_thumb);
        _tickColorPrimary  = res.getColor(R.color.briroto_tick_color_primary);
        _tickColorSecondary= res.getColor(R.color.briroto_tick_color_secondary);

        // Angle of one major section; split into thirds below one hour and into quarters above
        final double fullQuarter  = Math.PI / 4;
        // Each quarter of the dial (π/4) is split into thirds below one hour, giving 5 minutes per
        // step, and into quarters above it, giving 15 minutes per step.
        final double fullQuarter3 = fullQuarter / 3;
        final double fullQuarter4 = fullQuarter / 4;

        // Initialize ticks
        _ticks = new Vector<Tick>();
        // The table has 25 ticks: 0 to 60 minutes over the first half turn (0 to π), then one hour
        // per quarter up to 240 minutes at 7π/4. The top of the dial therefore stays unused. Only
        // the quarter marks for 0, 15, 30, 45, 60, 120, 180 and 240 minutes are labelled.
        _ticks.addElement(new Tick(true,  0 * fullQuarter + 0 * fullQuarter3, (int)(0 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 0 * fullQuarter + 1 * fullQuarter3, (int)(5 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 0 * fullQuarter + 2 * fullQuarter3, (int)(10 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(true,  1 * fullQuarter + 0 * fullQuarter3, (int)(15 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 1 * fullQuarter + 1 * fullQuarter3, (int)(20 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 1 * fullQuarter + 2 * fullQuarter3, (int)(25 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(true,  2 * fullQuarter + 0 * fullQuarter3, (int)(30 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 2 * fullQuarter + 1 * fullQuarter3, (int)(35 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 2 * fullQuarter + 2 * fullQuarter3, (int)(40 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(true,  3 * fullQuarter + 0 * fullQuarter3, (int)(45 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 3 * fullQuarter + 1 * fullQuarter3, (int)(50 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 3 * fullQuarter + 2 * fullQuarter3, (int)(55 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(true,  4 * fullQuarter + 0 * fullQuarter4, (int)(60 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 4 * fullQuarter + 1 * fullQuarter4, (int)(75 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 4 * fullQuarter + 2 * fullQuarter4, (int)(90 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 4 * fullQuarter + 3 * fullQuarter4, (int)(105 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(true,  5 * fullQuarter + 0 * fullQuarter4, (int)(120 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 5 * fullQuarter + 1 * fullQuarter4, (int)(135 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 5 * fullQuarter + 2 * fullQuarter4, (int)(150 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 5 * fullQuarter + 3 * fullQuarter4, (int)(165 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(true,  6 * fullQuarter + 0 * fullQuarter4, (int)(180 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 6 * fullQuarter + 1 * fullQuarter4, (int)(195 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 6 * fullQuarter + 2 * fullQuarter4, (int)(210 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(false, 6 * fullQuarter + 3 * fullQuarter4, (int)(225 * MS_PER_MINUTE)));
        _ticks.addElement(new Tick(true,  7 * fullQuarter + 0 * fullQuarter , (int)(240 * MS_PER_MINUTE)));
    }

    /**
     * Set new typefaces
     * If both null - default typefaces will be used
     * If normal is null - default normal typeface will be used
     * If bold is null - default bold typeface will be used
     * @param normal New normal typeface
     * @param bold New bold typeface
     */
    public void setTypefaces(Typeface normal, Typeface bold)
    {
        // These are read through getTypeface each time computeLayout or onDraw sets the paint, so
        // a change shows up at the next layout or draw.
        _normalTypeface = normal;
        _boldTypeface = bold;
    }

    /**
     * Set show ticks flag
     * @param flag Show ticks flag
     */
    public void showTicks(boolean flag)
    {
        // computeLayout reads this flag to reserve label space, so track sizing only changes at
        // the next size or padding change. onDraw uses the new value right away.
        _showTicks = flag;
    }

    /**
     * Set listener to get notifications about duration change
     * @param listener Listener to get notifications about duration change
     */
    public void setOnDurationChangedListener(OnDurationChangedListener listener)
    {
        _onDurationChangedListener = listener;
    }

    /**
     * Set listener to get notifications about expire time change
     * @param listener Listener to get notifications about expire time change
     */
    public void setOnExpireTimeChangedListener(OnExpireTimeChangedListener listener)
    {
        _onExpireTimeChangedListener = listener;

        // A listener needs periodic updates even outside countdown, because timerAction reports
        // expire-time changes as the clock advances.
        if (_onExpireTimeChangedListener != null)
        {
            startTimerIfNeeded();
        }
    }

    /**
     * Set listener to get notifications about user actions
     * @param listener Listener to get notifications
     */
    public void setOnUserActionCompleteListener(OnUserActionCompleteListener listener)
    {
        _onUserActionCompleteListener = listener;
    }

    /**
     * Set alternate time source to track current time
     * @param provider Time provider to use as a source of time
     */
    public void setTimeProvider(TimeProvider provider)
    {
        _timeProvider = provider;
    }

// Public methods

    /**
     * Set view to show a fixed duration without counting down
     * @param duration Current duration to show
     */
    public void setDurationMode(int duration)
    {
        // Leaving modify mode and clearing the expire time stops countdown, so later timer runs
        // only report expire-time changes. The runnable is not removed here.
        _modifyMode = false;

        stopCountdown();

        // setDuration also moves the thumb to the matching angle; a redraw is requested only if
        // the angle or the value changed.
        if (setDuration(duration, true))
        {
            invalidate();
        }
    }

    /**
     * Set view to work in mode with expire time
     * @param expireTime Expire time to calculate duration
     */
    public void setModifyMode(long expireTime)
    {
        // Sets the mode and the deadline before timerAction so the first update uses them: the
        // remaining time is shown at once instead of after the first one-second delay.
        _modifyMode = true;
        _expireTime = expireTime;

        timerAction();
        startTimerIfNeeded();
    }

    /**
     * Get duration
     * @return Duration in milliseconds
     */
    public int getDuration()
    {
        return _duration;
    }

    /**
     * Get expire time
     * @return Expire time in milliseconds
     */
    public long getExpireTime()
    {
        // Uses the stored expire time in countdown mode; otherwise it projects the current
        // duration from now; otherwise, with a negative duration, it returns 0. For example, a
        // 15-minute duration at time T gives T + 900,000.
        long expireTime = 0;

        if (_expireTime > 0)
        {
            expireTime = _expireTime;
        }
        else
        if (_duration >= 0)
        {
            expireTime = getTime() + _duration;
        }

        return expireTime;
    }

// Private helpers

    private static void setLayerTypeIfPossible(View view, int layerType, Paint paint)
    {
        // Any failure, whether the method is missing or invocation fails, is ignored, so this call
        // never throws to the constructor.
        try
        {
            Method setLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
            setLayerType.invoke(view, layerType, paint);
        }
        catch (Exception ignored)
        {
        }
    }

    private long getTime()
    {
        return (_timeProvider != null) ? _timeProvider.getTime() : System.currentTimeMillis();
    }

    private Typeface getTypeface(int style)
    {
        // Styles other than BOLD all fall back to the normal typeface.
        if (Typeface.BOLD == style)
        {
            return  (_boldTypeface != null) ? _boldTypeface : Typeface.DEFAULT_BOLD;
        }
        else
        {
            return (_normalTypeface != null) ? _normalTypeface : Typeface.DEFAULT;
        }
    }

    private void startTimerIfNeeded()
    {
        // Starts only if nothing is posted and there is either a countdown to advance or an
        // expire-time listener to update.
        if ((_runnable == null) && (isCountdownMode() || (_onExpireTimeChangedListener != null)))
        {
            _runnable = new TimerRunnable();
            postDelayed(_runnable, 1000);
        }
    }

    private void stopTimer()
    {
        if (_runnable != null)
        {
            removeCallbacks(_runnable);
            _runnable = null;
        }
    }

    private void stopCountdown()
    {
        _expireTime = 0;
    }

    private boolean isCountdownMode()
    {
        return (_expireTime > 0);
    }

    /**
     * Returns the tick whose angle is closest to `rotation`; ties go to the lower tick. For
     * example, 0.2 rad lies between 0 and π/12 (≈0.262). The distances are 0.2 and 0.062, so the
     * 5-minute tick wins. Angles past the last tick return the last tick, because tickNext keeps
     * its initial value.
     */
    private Tick getTick(double rotation)
    {
        Tick tickPrev = _ticks.firstElement();
        Tick tickNext = _ticks.lastElement();

        for (Tick tick : _ticks)
        {
            if (rotation > tick._rotation)
            {
                tickPrev = tick;
            }
            else
            if (rotation <= tick._rotation)
            {
                tickNext = tick;
                break;
            }
        }

        // Both distances are non-negative once the scan has bracketed the angle. Below the first
        // tick, prev and next are both the first tick.
        double distPrev = rotation - tickPrev._rotation;
        double distNext = tickNext._rotation - rotation;

        if (distPrev > distNext)
        {
            tickPrev = tickNext;
        }

        return tickPrev;
    }

    /**
     * Converts a duration to an angle by linear interpolation between the bracketing ticks. For
     * example, 7.5 minutes lies between 5 minutes (π/12) and 10 minutes (π/6), giving π/8.
     * Negative durations give the first tick's angle, and durations past the last tick give the
     * last tick's angle.
     */
    private double getRotation(int duration)
    {
        Tick tickPrev = _ticks.firstElement();
        Tick tickNext = _ticks.lastElement();

        for (Tick tick : _ticks)
        {
            if (duration >= tick._duration)
            {
                tickPrev = tick;
            }

            if (duration <= tick._duration)
            {
                tickNext = tick;
                break;
            }
        }

        double rotation;

        // An exact tick match leaves prev and next as the same tick, so this branch also avoids
        // dividing by zero.
        if (tickNext._duration <= tickPrev._duration)
        {
            rotation = tickNext._rotation;
        }
        else
        {
            rotation =  ((tickNext._duration - duration) * tickPrev._rotation +
                         (duration - tickPrev._duration) * tickNext._rotation)
                         / (tickNext._duration - tickPrev._duration);
        }

        return rotation;
    }

    private boolean setDuration(int duration, boolean setRotation)
    {
        // Only the upper end is clamped to 240 minutes; negative values such as the initial -1
        // pass through unchanged.
        if (duration > _ticks.lastElement()._duration)
        {
            duration = _ticks.lastElement()._duration;
        }

        boolean redraw = false;

        // Touch dragging passes false here because it has already set a free angle that must not
        // be snapped mid-gesture.
        if (setRotation)
        {
            double rotation = getRotation(duration);

            if (_rotation != rotation)
            {
                _rotation = rotation;
                redraw = true;
            }
        }

        if (_duration != duration)
        {
            _duration = duration;

            if (_onDurationChangedListener != null)
            {
                _onDurationChangedListener.onDurationChanged(this, _duration);
            }

            redraw = true;

            // The expire time depends on the duration outside countdown, so a duration change may
            // produce a new expire-time report.
            fireExpireTimeEventIfNeeded();
        }

        // Called even when nothing changed, so setting a duration while a listener is present
        // keeps the timer running.
        startTimerIfNeeded();

        return redraw;
    }

    /**
     * Notifies only when the computed expire time differs from the last one reported, which also
     * suppresses duplicates when the duration and expire time stay fixed.
     */
    private void fireExpireTimeEventIfNeeded()
    {
        if (_onExpireTimeChangedListener != null)
        {
            long expireTime = getExpireTime();

            if (_lastExpireTime != expireTime)
            {
                _lastExpireTime = expireTime;
                _onExpireTimeChangedListener.onExpireTimeChanged(this, expireTime);
            }
        }
    }

// Theming Helpers

    /**
     * Set custom fill drawable
     * @param drawableId The resource id of the new drawable to display
     */
    public void setFillDrawable(int drawableId)
    {
        // No invalidate is requested here, so the new drawable appears on the next draw.
        _gFillDrawable = getResources().getDrawable(drawableId);
    }

    /**
     * Allow setting custom tick color for primary ticks
     * @param color Color value to use
     */
    public void setTickColorPrimary(int color)
    {
        _tickColorPrimary = color;
    }

// Layout

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        // Geometry is recomputed before the framework callback, so anything triggered by the
        // superclass already sees the new layout.
        computeLayout();
        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Removes the posted runnable and drops the listeners, the provider and the typefaces;
        // after reattaching they must all be set again.
        stopTimer();

        _onDurationChangedListener      = null;
        _onExpireTimeChangedListener    = null;
        _onUserActionCompleteListener   = null;
        _timeProvider                   = null;
        _normalTypeface                 = null;
        _boldTypeface                   = null;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        super.setPadding(left, top, right, bottom);
        computeLayout();
    }

    @Override
    public void setMinimumWidth(int minWidth)
    {
        _minWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    @Override
    public void setMinimumHeight(int minHeight)
    {
        _minHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Produces a size with a square body when only one dimension is known or when the body is
        // wider than tall, then clamps it to min/max. EXACTLY fixes both bounds to the spec and
        // AT_MOST lowers the maximum.
        final int specWidthMode  = MeasureSpec.getMode(widthMeasureSpec);
        final int specWidthSize  = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int minWidth  = _minWidth;
        int maxWidth  = _maxWidth;
        int width     = specWidthSize;

        int minHeight = _minHeight;
        int maxHeight = _maxHeight;
        int height    = specHeightSize;

        if (MeasureSpec.EXACTLY == specWidthMode)
        {
            minWidth = specWidthSize;
            maxWidth = specWidthSize;
        }
        else
        if (MeasureSpec.AT_MOST == specWidthMode)
        {
            maxWidth = specWidthSize;
        }

        if (MeasureSpec.EXACTLY == specHeightMode)
        {
            minHeight = specHeightSize;
            maxHeight = specHeightSize;
        }
        else
        if (MeasureSpec.AT_MOST == specHeightMode)
        {
            maxHeight = specHeightSize;
        }

        // With no usable size in either direction, the measurement is left to the default View
        // behaviour.
        if ((width <= 0) && (height <= 0))
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // Padding comes from the values cached by computeLayout, not from a fresh read of the
            // view.
            int bodyWidth  = Math.max(0, width  - (_padLeft + _padRight));
            int bodyHeight = Math.max(0, height - (_padTop  + _padBottom));

            // Example with 10 px padding on every side: an exact width of 300 and a height of 0
            // give bodyWidth 280 and bodyHeight 0, so height becomes 280 + 20 = 300. When height
            // is the smaller body side, width is derived from it instead.
            if ((width > 0) && ((height <= 0) || (bodyWidth <= bodyHeight)))
            {
                if ((height <= 0) || ((width > 0) && (bodyHeight > bodyWidth)))
                {
                    height = bodyWidth + (_padTop + _padBottom);
                }
            }
            else
            {
                width  = bodyHeight + (_padLeft + _padRight);
            }

            width  = Math.min(Math.max(width, minWidth), maxWidth);
            height = Math.min(Math.max(height, minHeight), maxHeight);

            setMeasuredDimension(width, height);
        }
    }

    private void computeLayout()
    {
        // Padding is cached so that onMeasure and the geometry below use the same values.
        _padLeft   = getPaddingLeft();
        _padTop    = getPaddingTop();
        _padRight  = getPaddingRight();
        _padBottom = getPaddingBottom();

        _bodyWidth  = Math.max(0, getWidth()  - (_padLeft + _padRight));
        _bodyHeight = Math.max(0, getHeight() - (_padTop  + _padBottom));
        _bodySize   = Math.min(_bodyWidth, _bodyHeight);

        _xCenter = _bodyWidth  / 2 + _padLeft;
        _yCenter = _bodyHeight / 2 + _padTop;

        // Tick label height is 1/14 of the smaller body side; tick margins, text size and track
        // size are all derived from it.
        _tickHeight = _bodySize / 14;

        // A new Paint is created on each layout with the bold typeface and the tick text size;
        // onDraw later changes its size, color, alignment and typeface.
        _paint = new Paint();
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(_tickHeight);
        _paint.setAntiAlias(true);

        // Enable subpixel for smooth text
        _paint.setSubpixelText(true);
        _paint.setTypeface(getTypeface(Typeface.BOLD));

        // Shadow layer gives the embossed effect
        _paint.setShadowLayer(1, 0, 1, 0xFFFFFFFF);

        // Tick label width is the widest of a digit, the check and the expire glyph
        char checkChar  = CHECK_CHAR;
        char expireChar = EXPIRE_CHAR;

        // For a 280 px body, tickHeight is 20 and the margin is 8. With glyphs no wider than 20,
        // the track becomes 280 - 2·(20 + 8) = 224.
        final float tickMargin = _tickHeight / 2.5f;

        if (_showTicks)
        {
            // Measure text
            float cxDigit = _paint.measureText("1");
            float cxCheck = _paint.measureText(String.valueOf(checkChar));
            float cxExpire = _paint.measureText(String.valueOf(expireChar));

            // The widest of a digit, the check glyph and the expire glyph reserves horizontal room
            // so any label fits beside the ring.
            _cxText = Math.max(Math.max(cxDigit, cxCheck),cxExpire);
            _cyText = _tickHeight;

            // Track size
            float trackWidth  = _bodyWidth  - 2 * (_cxText + tickMargin);
            float trackHeight = _bodyHeight - 2 * (_cyText + tickMargin);
            // The track stays square even if the body is not, so the ring fits the tighter
            // dimension.
            _trackSize = Math.min(trackWidth, trackHeight);
        }
        else
        {
            _cxText = 0;
            _cyText = 0;

            _trackSize = Math.min(_bodyWidth, _bodyHeight);
        }

        // The ring spans from 60% of the outer radius to the outer radius. For a 224 px track,
        // that gives outer 112, inner 67.2 and middle 89.6, where the thumb centre runs.
        _outerRadius    = _trackSize / 2;
        _innerRadius    = _outerRadius * 0.6f;

        _middleRadius = (_outerRadius + _innerRadius) / 2;

        // Labels sit one margin outside the ring horizontally; vertically they also sit half a
        // label height further out, so top and bottom labels clear the ring.
        _textRadiusEdgeX   = _outerRadius + tickMargin;
        _textRadiusCenterY = _outerRadius + tickMargin + _cyText / 2;

        // The thumb is 35% wider than the ring half-width: (112 - 67.2) / 2 × 1.35 ≈ 30.2 px in
        // the example above.
        _thumbRadius = (_outerRadius - _innerRadius) / 2 * 1.35f;

        _trackLeft   = _xCenter - _outerRadius;
        _trackRight  = _xCenter + _outerRadius;
        _trackTop    = _yCenter - _outerRadius;
        _trackBottom = _yCenter + _outerRadius;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        final float xPosClock = _xCenter;
        final float yPosClock = _yCenter;

        // The path clips the fill drawable to the part of the ring already covered by the current
        // duration.
        final Path path = new Path();

        // Build the clip path for the filled part of the track
        if (_duration <= 420000) // Up to 7 minutes
        {
            // Up to 7 minutes, a fixed quadrilateral is used instead of an arc: from the centre
            // out past the right edge, then down to the ring's mid-band.
            float radius = (_outerRadius - _innerRadius) / 2;

            path.moveTo(_xCenter, _yCenter);
            path.lineTo(_xCenter + _outerRadius * 1.1f, _yCenter - _trackSize / 3.5f);

            path.lineTo(_xCenter + _outerRadius * 1.1f, _yCenter + radius);
            path.lineTo(_xCenter, _yCenter + radius);
        }
        else
        {
            path.moveTo(_xCenter, _yCenter);
            path.lineTo(_xCenter + _outerRadius * 1.1f, _yCenter - _trackSize / 3.5f);

            double rotation = _rotation * 180 / Math.PI;
            // The arc starts at 0° (the 3 o'clock direction, where the zero tick sits) and sweeps
            // clockwise by the thumb angle converted to degrees. The bounds are grown by 1 px on
            // each side so the clip covers the ring edge.
            path.arcTo(new RectF(_trackLeft - 1, _trackTop - 1, _trackRight + 1, _trackBottom + 1), 0, (float)rotation);
        }

        //  draw background
        _gBackDrawable.setBounds((int)_trackLeft, (int)_trackTop, (int)(_trackRight + 0.5f), (int)(_trackBottom + 0.5f));
        _gBackDrawable.draw(canvas);

        // The fill appears only from 5 minutes upward, so below that only the background ring
        // shows.
        if (_duration >= 300000)
        {
            //  draw foreground
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            try
            {
                // A clipping failure is caught below so the rest of the dial still draws, and
                // restore always runs to match the save.
                canvas.clipPath(path);
                _gFillDrawable.setBounds((int)_trackLeft, (int)_trackTop, (int)(_trackRight + 0.5f), (int)(_trackBottom + 0.5f));
                _gFillDrawable.draw(canvas);
            }
            catch (Exception e)
            {
                // Skip the fill if clipping fails
            }

            canvas.restore();
        }

        //draw background of the duration at the center, by drawing a scaled down image
        canvas.save();

        // The centre disc has a radius of 43% of the outer radius. The canvas is translated so the
        // drawable's own 0-origin bounds land centred on the dial.
        int scale = (int)(_outerRadius * 0.43);
        int drawableDimension = scale * 2;

        canvas.translate(_xCenter - scale, _yCenter - scale);
        _durationCircle.setBounds(0, 0, drawableDimension, drawableDimension);
        _durationCircle.draw(canvas);
        canvas.restore();

        // text in the middle
        int durationMinutes = (int)((_duration + 59999) / MS_PER_MINUTE);
        // Minutes were rounded up from milliseconds, so 61,000 ms counts as 2 minutes and any
        // partial minute shows as a whole one. The values are then split into hours and the
        // minutes left over.
        int durationHours   = durationMinutes / 60;
        durationMinutes %= 60;

        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setColor(0xFF373737);

        String value = null;
        int subtextResId = 0;

        // Whole hours with leftover minutes draw a single "h:mm" string such as "1:30"; whole
        // hours or minutes alone get a number plus a singular or plural caption.
        if (durationHours > 0)
        {
            if (durationMinutes > 0)
            {
                float textSize = _trackSize / 6f;
                float baseline = _yCenter + textSize / 2.8f;

                _paint.setTextSize(textSize);
                drawEngravedText(canvas, _xCenter, baseline, _paint, String.format("%d:%02d", durationHours, durationMinutes));
            }
            else
            {
                value = String.valueOf(durationHours);
                subtextResId = (1 == durationHours) ? R.string.briroto_timer_hour : R.string.briroto_timer_hours;
            }
        }
        else
        if (durationMinutes > 0)
        {
            value = String.valueOf(durationMinutes);
            subtextResId = (1 == durationMinutes) ? R.string.briroto_timer_minute : R.string.briroto_timer_minutes;
        }
        else
        {
            // A zero or negative duration shows a glyph instead of a number, with a caption that
            // depends on the mode.
            if (_modifyMode)
            {
                value = String.valueOf(EXPIRE_CHAR);
                subtextResId = R.string.briroto_timer_expire_now;
            }
            else
            {
                value = String.valueOf(CHECK_CHAR);
                subtextResId = R.string.briroto_timer_check_in;
            }
        }

        // Reaching here means a value and a caption were chosen; the "h:mm" case leaves the
        // resource id at 0 and skips this block.
        if (subtextResId > 0)
        {
            float textSize, bSize, fSize;

            textSize = _trackSize / 4.5f;
            bSize    = _trackSize / 14f;

            fSize = textSize + bSize;

            // Value on top, subtext below, centered together
            _paint.setColor(0xFF333333);
            _paint.setTextSize(textSize);
            final float kAdj0 = 0.15f;
            final float kAdj2 = 0.10f;

            // The value and the caption are stacked as one block of height textSize + bSize
            // centred on the dial, with small fractions of the text size nudging each baseline.
            drawEngravedText(canvas, _xCenter, _yCenter - fSize / 2 + textSize - kAdj0 * textSize, _paint, String.valueOf(value));
            _paint.setTypeface(getTypeface(Typeface.NORMAL));
            _paint.setTextSize(bSize);

            String subtext = getResources().getString(subtextResId);
            drawEngravedText(canvas, _xCenter, _yCenter + fSize / 2 - kAdj2 * textSize, _paint, subtext);
        }

        // The thumb centre lies on the middle radius at the current angle, so it moves smoothly
        // while dragging.
        float textThumbX = _xCenter + _middleRadius * (float)Math.cos(_rotation);
        float textThumbY = _yCenter + _middleRadius * (float)Math.sin(_rotation);
        _thumbDrawable.setBounds((int)(textThumbX - _thumbRadius), (int)(textThumbY - _thumbRadius),
                                 (int)(textThumbX + _thumbRadius + 0.5f), (int)(textThumbY + _thumbRadius + 0.5f));
        _thumbDrawable.draw(canvas);

        if (_showTicks)
        {
            _paint.setTypeface(getTypeface(Typeface.BOLD));
            _paint.setTextSize(_tickHeight);

            // Tick labels are drawn last
            for (Tick tick : _ticks)
            {
                // Only the eight quarter marks carry labels; the other ticks exist only as snap
                // positions.
                if (!tick._visible) continue;

                float xText = _xCenter + _textRadiusEdgeX   * (float)Math.cos(tick._rotation);
                // The extra tickHeight/2.65 shifts the baseline down so the glyph is roughly
                // centred vertically on its anchor point.
                float yText = _yCenter + _textRadiusCenterY * (float)Math.sin(tick._rotation) + _tickHeight / 2.65f;

                String str;

                // Labels show hours from one hour up and minutes below that; the zero tick shows
                // the mode glyph.
                if (tick._duration > 0)
                {
                    int hours   = (int)(tick._duration / MS_PER_HOUR);
                    int minutes = (int)(tick._duration / MS_PER_MINUTE) % 60;

                    if (hours > 0)
                    {
                        str = String.valueOf(hours);
                    }
                    else
                    {
                        str = String.valueOf(minutes);
                    }
                }
                else
                {
                    str = String.valueOf(_modifyMode ? EXPIRE_CHAR : CHECK_CHAR);
                }

                // Labels up to the current duration use the primary color, the rest the secondary
                // one.
                _paint.setColor(tick._duration <= _duration ? _tickColorPrimary : _tickColorSecondary);

                // Alignment is chosen so labels left of centre extend leftward and those right of
                // centre extend rightward, away from the ring. Within 1 px of the vertical axis,
                // labels are centred.
                if (_xCenter - xText > 1)
                {
                    _paint.setTextAlign(Paint.Align.RIGHT);
                }
                else
                if (xText - _xCenter > 1)
                {
                    _paint.setTextAlign(Paint.Align.LEFT);
                }
                else
                {
                    _paint.setTextAlign(Paint.Align.CENTER);
                }

                drawEngravedText(canvas, xText, yText, _paint, str);
            }
        }
    }

    /**
     * Draws the string twice at the same spot: first with a dark shadow offset upward, then with a
     * light shadow offset downward. The shadow offset is 1/32 of the text size, capped at 1 px.
     * The paint is left with the light shadow set.
     */
    void drawEngravedText(Canvas canvas, float cx, float cy, Paint paint, String str)
    {
        float ofs = Math.min(paint.getTextSize() / 32, 1);
        paint.setShadowLayer(ofs, 0, -ofs, 0xFF6D6D6D);
        canvas.drawText(str, cx, cy, paint);
        paint.setShadowLayer(ofs, 0,  ofs, 0xFFFCFCFC);
        canvas.drawText(str, cx, cy, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;

        // Non-clickable views return false and ignore touches entirely.
        if (isClickable())
        {
            final int action = Reflection$_MotionEvent.getActionMasked(event);

            // While the detector consumes events, every ancestor is told not to intercept, so a
            // scrolling parent cannot take over the drag.
            if (_gestureDetector.onTouchEvent(event))
            {
                // A gesture has started, don't let parent views intercept it
                ViewParent parent = getParent();
                while (parent != null)
                {
                    parent.requestDisallowInterceptTouchEvent(true);
                    parent = parent.getParent();
                }
                result = true;
            }
            else
            if ((MotionEvent.ACTION_CANCEL == action) || (MotionEvent.ACTION_UP == action))
            {
                // On release or cancel, the thumb jumps to the nearest tick and the duration is
                // set from it, which also updates the angle to the tick's exact position.
                Tick tick = getTick(_rotation);

                if (tick != null)
                {
                    // Any release clears an active countdown, so touching a counting-down dial
                    // switches it to a fixed duration.
                    stopCountdown();

                    if (setDuration(tick._duration, true))
                    {
                        invalidate();
                    }

                    if (_userModified)
                    {
                        if (_onUserActionCompleteListener != null)
                        {
                            OnUserActionCompleteListener listener = _onUserActionCompleteListener;

                            // In case when listener will restore previous value after changing we need to
                            // avoid duplicating events.
                            _onUserActionCompleteListener = null;

                            listener.onUserActionComplete(this);

                            // If the callback installed a different listener, that one is kept;
                            // otherwise the original is restored.
                            if (_onUserActionCompleteListener == null)
                            {
                                _onUserActionCompleteListener = listener;
                            }
                        }
                        _userModified = false;
                    }
                }
                else
                if (_slideRatio != 0)
                {
                    _slideRatio = 0;
                    invalidate();
                }

                result = true;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Turns a touch point into a thumb angle when it falls in the hit ring. `precise` widens the
     * ring inward to a third of the inner radius, and `setRotation` false enables the wrap-around
     * guard. Returns true when the touch was accepted, so the detector reports it as handled.
     */
    private boolean handleRotationMotion(float x, float y, boolean precise, boolean setRotation)
    {
        boolean result = false;
        double distHypotenuse = Math.sqrt(
            (_xCenter - x) * (_xCenter - x) +
            (_yCenter - y) * (_yCenter - y));

        // The outer limit is the body size / 1.8, which lets touches slightly outside the ring and
        // among the labels still count.
        if ((distHypotenuse >= (precise ? (_innerRadius / 3) : _innerRadius)) &&
            (distHypotenuse <=  (_bodySize / 1.8f)))
        {
            // atan2 gives -π to π, measured clockwise on screen because y grows downward; the
            // loops fold it into 0 to 2π.
            double rotation = Math.atan2(y - _yCenter, x - _xCenter);
            while (rotation > 2 * Math.PI) rotation -= 2 * Math.PI;
            while (rotation < 0           ) rotation += 2 * Math.PI;

            // The empty sector past the last tick (7π/4) is split at 15π/8: the upper half snaps
            // to zero and the lower half to 240 minutes.
            if (rotation >= 5.890486225480862) // 337.5
            {
                rotation = _ticks.firstElement()._rotation;
            }
            else
            if (rotation > _ticks.lastElement()._rotation)
            {
                rotation = _ticks.lastElement()._rotation;
            }

            if (!setRotation)
            {
                float upperQuadrant = (float)Math.PI / 4;
                float lowerQuadrant = upperQuadrant * 6;

                // While scrolling, a jump from below π/4 to above 3π/2 (or the reverse) means the
                // finger crossed the empty sector. The angle is pinned to the end it came from
                // instead of wrapping around the dial.
                if ((_rotation < upperQuadrant) && (rotation > lowerQuadrant))
                {
                    // CCW, block movement from 0 to 270
                    rotation = _ticks.firstElement()._rotation;
                }
                else
                if ((_rotation > lowerQuadrant) && (rotation < upperQuadrant))
                {
                    // CW, block movement from 270 to 0
                    rotation =  _ticks.lastElement()._rotation;
                }
            }

            boolean redraw = false;

            if (_rotation != rotation)
            {
                _rotation     = rotation;
                redraw        = true;
            }

            // Touch input always ends countdown mode and marks the change as user-made for the
            // release callback.
            stopCountdown();
            _userModified = true;

            // The non-short-circuit `|` makes sure setDuration runs even when the angle already
            // changed, so the snapped duration and its listeners stay current during the drag.
            if (redraw | setDuration(getTick(rotation)._duration, false))
            {
                invalidate();
            }

            result = true;
        }

        return result;
    }

// Timer action

    /**
     * Function calls every second to change view according to current time
     */
    private void timerAction()
    {
        // In countdown mode the remaining time becomes the duration. Otherwise the clock only
        // advances the projected expire time, which is reported whenever it changes.
        if (isCountdownMode())
        {
            long now = getTime();
            // An expire time already in the past gives 0. Larger remaining times are capped at 240
            // minutes by setDuration.
            int duration = (_expireTime > now) ? (int)(_expireTime - now) : 0;

            if (setDuration(duration, true))
            {
                invalidate();
            }
        }
        else
        {
            fireExpireTimeEventIfNeeded();
        }
    }
}
