/*
 * Draws a horizontal progress bar from a background bitmap and a fill bitmap, picked as a pair by
 * setColorSet. setColorSet splits each bitmap into a fixed left cap, a stretchable middle and a
 * fixed right cap, and stores those source rectangles in fields. onDraw first paints the
 * background across the full view width, then paints the fill from the left up to the current
 * progress. setProgress stores its own copy of the value and requests a redraw, and getProgress
 * returns that copy. Both constructors call setColorSet, so the bitmaps and rectangles exist
 * before the first draw.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

/**
 * A ProgressBar that draws itself from bitmaps of a color set that can be chosen at runtime,
 * instead of being static and themed.
 */
public class BrirotoProgressBar extends ProgressBar
{
	private static final String TAG = "BrirotoProgressBar";
	private static final boolean _showDebug = false;

	protected Paint _paintDebug = null;

	protected Bitmap _progressBmp = null;
	protected Bitmap _backgroundBmp = null;
	
	/**
	 * Keeps the raw argument of setProgress; getProgress and onDraw read this copy rather than
	 * ProgressBar's own.
	 */
	protected int _progress = 0;

	/**
	 * Source rectangles within the background bitmap, filled in by setColorSet.
	 */
	protected Rect _leftBackground = new Rect(0,0,0,0);
	protected Rect _rightBackground = new Rect(0,0,0,0);
	protected Rect _stretchBackground = new Rect(0,0,0,0);

	/**
	 * Source rectangles within the fill bitmap, laid out the same way as the background ones.
	 */
	protected Rect _leftForeground = new Rect(0,0,0,0);
	protected Rect _rightForeground = new Rect(0,0,0,0);
	protected Rect _stretchForeground = new Rect(0,0,0,0);
	
	private Rect _rectClip = new Rect();
	/**
	 * Reused on every draw so onDraw allocates no rectangles.
	 */
	private Rect _rectScratch = new Rect();
	private Rect _rectSource = new Rect();
	
	/**
	 * Each value selects a fill and background drawable pair in setColorSet.
	 */
	public enum BAR_COLOR
	{
		COLOR_ORANGE,
		COLOR_BLUE,
	}

	public void setFGColor(int argb)
	{
	}

	public void setColorSet(Context context, BAR_COLOR color)
	{
		Resources resources = context.getResources();
		
		switch (color)
		{
			case COLOR_ORANGE:
				_progressBmp = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_orange_fill);
				_backgroundBmp = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_orange_bg);
				break;

			case COLOR_BLUE:
				_progressBmp = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_blue_fill);
				_backgroundBmp = BitmapFactory.decodeResource(resources, R.drawable.briroto_bar_blue_bg);
				break;
				
			default:
				Log.d(TAG, "Couldn't set a color set! Did you create a new one without defining it in setColorSet()?");
		}

		// Split each bitmap into a fixed left cap, a stretchable middle and a fixed right cap
		_leftForeground.bottom = _progressBmp.getHeight();
		// Rect right edges are exclusive, so a 20 px wide bitmap gives left cap columns 0..8,
		// stretch 9..10 and right cap 11..19.
		_leftForeground.right = (_progressBmp.getWidth() / 2) - 1;

		_rightForeground.bottom = _progressBmp.getHeight();
		_rightForeground.left = (_progressBmp.getWidth() / 2) + 1;
		_rightForeground.right = _progressBmp.getWidth();

		_stretchForeground.bottom = _progressBmp.getHeight();
		_stretchForeground.left = _leftForeground.right;
		_stretchForeground.right = _rightForeground.left;

		_leftBackground.bottom = _backgroundBmp.getHeight();
		_leftBackground.right = (_backgroundBmp.getWidth() / 2) - 1;

		_rightBackground.bottom = _backgroundBmp.getHeight();
		_rightBackground.left = (_backgroundBmp.getWidth() / 2) + 1;
		_rightBackground.right = _backgroundBmp.getWidth();

		_stretchBackground.bottom = _backgroundBmp.getHeight();
		_stretchBackground.left = _leftBackground.right;
		_stretchBackground.right = _rightBackground.left;
	}

	/**
	 * Creates the bar with the blue color set.
	 */
	public BrirotoProgressBar(Context context)
	{
		super(context);
		setColorSet(context, BAR_COLOR.COLOR_BLUE);
	}

	/**
	 * Constructor for layout definition; uses the blue color set.
	 */
	public BrirotoProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setColorSet(context, BAR_COLOR.COLOR_BLUE);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		// Returns early when the value is unchanged, which avoids a redundant redraw.
		if (progress != getProgress())
		{
			if (progress == 0)
			{
				Log.d(TAG, "Break here!");
			}
			Log.d(TAG, "setProgress(" + Integer.toString(progress) + ")");
			super.setProgress(progress);
			_progress = progress;
			// postInvalidate lets progress be set from a thread other than the UI thread.
			postInvalidate();
		}
	}

	@Override
	public synchronized int getProgress()
	{
		return _progress;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();

		// The left cap is drawn at the bitmap's own size, since source and destination are the
		// same rectangle.
		canvas.drawBitmap(_backgroundBmp, _leftBackground, _leftBackground, null);
		
		_rectScratch.left = _stretchBackground.left;
		_rectScratch.bottom = _stretchBackground.bottom;
		_rectScratch.top = _stretchBackground.top;
		_rectScratch.right = width - _rightBackground.width();
		canvas.drawBitmap(_backgroundBmp, _stretchBackground, _rectScratch, null);

		_rectScratch.left = width - _rightBackground.width();
		_rectScratch.right = width;
		canvas.drawBitmap(_backgroundBmp, _rightBackground, _rectScratch, null);

		int progress = getProgress();

		// Treats progress as a percentage of the view width; for example, 50 on a 200 px view
		// gives 100.
		int progressPixels = (progress * width) / 100;

		_rectScratch.set(_leftForeground);
		if (_rectScratch.right > progressPixels)
		{
			_rectScratch.right = progressPixels;
		}
		int left = _rectScratch.right;
		canvas.drawBitmap(_progressBmp, _rectScratch, _rectScratch, null);

		// The fill's middle uses the background's destination span so both layers line up; with a
		// 9 px right cap on a 200 px view, that span is 9..191.
		_rectScratch.left = _stretchBackground.left;
		_rectScratch.bottom = _stretchBackground.bottom;
		_rectScratch.top = _stretchBackground.top;
		_rectScratch.right = width - _rightBackground.width();
		if (left < progressPixels)
		{
			if (_rectScratch.right > progressPixels)
			{
				_rectScratch.right = progressPixels;
			}
			left = _rectScratch.right;
			canvas.drawBitmap(_progressBmp, _stretchForeground, _rectScratch, null);
		}

		if (left < progressPixels)
		{
			_rectSource.set(_rightForeground);
			// Crops the right cap's source to the pixels still to fill rather than squeezing the
			// whole cap; at progress 100 on 200 px this draws source 11..20 into 191..200.
			_rectSource.right = _rectSource.left + (progressPixels - left);
			_rectScratch.set(_rightForeground);
			_rectScratch.left = left;
			_rectScratch.right = progressPixels;
			canvas.drawBitmap(_progressBmp, _rectSource, _rectScratch, null);
		}
	}
}
