package de.velravik.gui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

import de.velravik.maptripapplib.R;

/**
 * Button that uses a TrueType font from the assets and can optionally force a square size.
 */
public class FontButton extends Button
{
	private String ttfName;
	private Context context;
	private String squareMode = null;

	/**
	 * A simple cache that we use so that we don't need to load the font files
	 * for every view instance.
	 */
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

	public FontButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init(attrs, -1);
	}

	public FontButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle)
	{
		// Skipped in the layout editor, where the asset fonts cannot be loaded.
		if (isInEditMode() == false)
		{
			// The font name comes from the XML attribute, then the styleable attributes, then the
			// given default style.
			ttfName = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "ttf_name");

			// application file styles define the font resource
			if (ttfName == null)
			{
				// Read the font name from the styleable attributes
				final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
				ttfName = a.getString(R.styleable.FontWidget_ttf_name);
			}
			// application style files define the font resource
			if (ttfName == null && defStyle > 0)
			{
				// Read the font name from the given default style
				final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontWidget, defStyle, R.style.CustomButton);
				ttfName = a.getString(R.styleable.FontWidget_ttf_name);
			}

			squareMode = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "square");

			// application file styles define the square mode
			if (squareMode == null)
			{
				// Read the square mode from the styleable attributes
				final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
				squareMode = a.getString(R.styleable.FontWidget_square);
			}
			// application style files define the square mode
			if (squareMode == null && defStyle > 0)
			{
				// Read the square mode from the given default style
				final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontWidget, defStyle, R.style.CustomButton);
				squareMode = a.getString(R.styleable.FontWidget_square);
			}

			// Ignore square mode if unknown parametrization is given
			if (squareMode != null
					&& !(squareMode.equals("height") || squareMode.equals("width")))
			{
				squareMode = null;
			}
			if (ttfName != null)
			{
				Typeface typefaceValue = sTypefaceCache.get(ttfName);
				if (typefaceValue == null)
				{
					try
					{
						final AssetManager assets = context.getApplicationContext().getAssets();
						typefaceValue = Typeface.createFromAsset(assets, ttfName);
					}
					catch (final Exception e)
					{
						// If the font cannot be loaded, the button keeps its default typeface and
						// nothing is cached.
						return;
					}
					sTypefaceCache.put(ttfName, typefaceValue);
				}
				setTypeface(typefaceValue);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (squareMode == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			int width;
			int height;

			// Wrap, match or 0 sizes take the measured size; a fixed size in the layout is used as
			// given.
			if (this.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)
			{
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
			else if (this.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT || this.getLayoutParams().width == ViewGroup.LayoutParams.FILL_PARENT)
			{
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
			else if (this.getLayoutParams().width == 0)
			{
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
			else
			{
				width = getLayoutParams().width;
			}

			if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
			{
				height = MeasureSpec.getSize(heightMeasureSpec);
			}
			else if (this.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT || this.getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT)
			{
				height = MeasureSpec.getSize(heightMeasureSpec);
			}
			else if (this.getLayoutParams().height == 0)
			{
				height = MeasureSpec.getSize(heightMeasureSpec);
			}
			else
			{
				height = getLayoutParams().height;
			}

			int sqr = -1;

			if (squareMode.equals("height"))
			{
				sqr = height;
			}
			else if (squareMode.equals("width"))
			{
				sqr = width;
			}

			// Both sides take the chosen side's length as an exact size; for example height 80 in
			// "height" mode gives an 80 by 80 button.
			setMeasuredDimension(sqr | MeasureSpec.EXACTLY, sqr | MeasureSpec.EXACTLY);
			super.onMeasure(sqr | MeasureSpec.EXACTLY, sqr | MeasureSpec.EXACTLY);
		}
	}
}
