/*
 * Text view that applies a font asset from ttf_name, can show its text in upper case, and records
 * a normal and an alternative text color for each view id, which useAlternativeTextColor later
 * switches. When the static mySpinConnected flag is set before inflation, a myspin_style reference
 * overrides the text size and padding. resizeByFactor walks a view hierarchy and scales the text
 * size of each instance once. Apart from reading the raw attributes, init does all its work only
 * outside the layout editor, and useAlternativeTextColor accepts either an activity or a view as
 * the root to search.
 */
package de.velravik.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FontTextView extends TextView {
	
	/**
	 * Read only in init, so changing it affects views inflated afterwards, not existing ones.
	 */
	public static boolean mySpinConnected = false;

	/**
	 * Written by resizeByFactor. resized marks that scaling has been applied, so a later walk does
	 * not scale the same view again.
	 */
	public double resizeFactor = 0;
	public boolean resized = false;
	
	private static Map<Integer, Integer> textColors = new HashMap<Integer, Integer>();
	private static Map<Integer, Integer> textColorsAlternative = new HashMap<Integer, Integer>();
	
	private boolean allCaps = false;
	private String ttfName;

	private Context context;
	
	private static LruCache<String, Typeface> sTypefaceCache =
			new LruCache<String, Typeface>(12);
	
	public FontTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    this.context = context;
	    init(attrs, -1);
	}
	
	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		// Unlike the two-argument path, defStyle goes to TextView here and is also used by init as
		// a fallback style for ttf_name.
		super(context, attrs, defStyle);
		this.context = context;
		init(attrs, defStyle);
	}
	
	public static void reset() {
		textColors.clear();
		textColorsAlternative.clear();
	}

	private void init(AttributeSet attrs, int defStyle) {
		
		String nameSpace = "http://schemas.android.com/apk/res-auto";
		this.ttfName = attrs.getAttributeValue(nameSpace,"ttf_name");
		String textAllCaps = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textAllCaps");
		if (textAllCaps != null) {
			if (textAllCaps.equals("true"))
				this.allCaps = true;
		}
		
		// Everything below, including all caps, is skipped in the layout editor, so previews show
		// the raw text in the default font.
		if (!isInEditMode()) {

			if (this.ttfName == null) {
				// Obtain a typedArray and your attributes
				// are indexed with int going from 0,1,2...
				// You can read as Drawable/Boolean/Integer/Float this way
				TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
				this.ttfName = typedArray.getString(R.styleable.FontWidget_ttf_name);
			}
			if (this.ttfName == null && defStyle > 0) {
				TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontWidget, defStyle, R.style.CustomButton);
				ttfName = typedArray.getString(R.styleable.FontWidget_ttf_name);
			}


			// A -1 means the attribute is absent or not a resource reference. Even with a style
			// set, nothing is applied unless mySpinConnected is true.
			int myspinStyle = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "myspin_style", -1);
			if (mySpinConnected && myspinStyle != -1) {
				int[] myspinAttrs = { //load myspin attrs
						android.R.attr.textSize,
						android.R.attr.paddingTop,
						android.R.attr.paddingBottom,
						android.R.attr.paddingLeft,
						android.R.attr.paddingRight
				};

				// Values come from the style resource alone and are indexed in myspinAttrs order:
				// 0 is textSize, and 1 to 4 are top, bottom, left and right padding.
				TypedArray styleArray = context.obtainStyledAttributes(myspinStyle, myspinAttrs);

				// getDimension returns pixels, so the size is applied as a pixel value.
				float size = styleArray.getDimension(0, -1);
				int topMargin = (int)styleArray.getDimension(1, -1);
				int bottomMargin = (int)styleArray.getDimension(2, -1);
				int leftMargin = (int)styleArray.getDimension(3, -1);
				int rightMargin = (int)styleArray.getDimension(4, -1);

				// -1 marks a value the style does not define, so each missing padding keeps the
				// view's current padding.
				if (topMargin == -1)
					topMargin = getPaddingTop();
				if (bottomMargin == -1)
					bottomMargin = getPaddingBottom();
				if (leftMargin == -1)
					leftMargin = getPaddingLeft();
				if (rightMargin == -1)
					rightMargin = getPaddingRight();

				// setPadding expects left, top, right, bottom, so the values are reordered from
				// the style's order.
				setPadding(leftMargin, topMargin, rightMargin, bottomMargin);
				if (size != -1)
					setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				styleArray.recycle();
			}

			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
			// Uses the same lookup as the check box: for each color, a literal resource reference
			// first, then the styled attribute. Both colors are stored only if both resolve.
			if (ResourceManager.Instance() != null && ResourceManager.Instance().useAlternativeColors()) {
				Resources res = context.getResources();

				// get text color from input attribute
				int color = 0;

				// if text color could be found in input attributes, save it for later usage
				boolean colorSet = false;
				boolean colorAltSet = false;

				// get standard color from clear attribute
				color = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", -1);
				if (color != -1) {
					String colorName = res.getResourceTypeName(color);
					if (colorName.equalsIgnoreCase("color")) {
						color = res.getColor(color);
						colorSet = true;
					}
				}
				// resolve android:textColor from the styled attributes, use it if there is none in clear attribute field
				if (!colorSet) {
					Integer ret = getStyleColor(typedArray, R.styleable.FontWidget_android_textColor, res);
					if (ret != null) {
						color = ret;
						colorSet = true;
					}
				}

				// get alternative color
				int alternativeColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "textColor_2", -1);
				if (alternativeColor != -1) {
					String colorName = res.getResourceTypeName(alternativeColor);
					if (colorName.equalsIgnoreCase("color")) {
						alternativeColor = res.getColor(alternativeColor);
						colorAltSet = true;
					}
				}
				if (!colorAltSet) {				
					Integer ret = getStyleColor(typedArray, R.styleable.FontWidget_textColor_2, res);
					if (ret!= null) {
						alternativeColor = ret;
						colorAltSet = true;
					}
				}
				// save both colors
				if (colorSet && colorAltSet) {
					textColors.put(getId(), color);
					textColorsAlternative.put(getId(), alternativeColor);
				}
			}

			if (allCaps)
				setTransformationMethod(upperCaseTransformation);

			if (ttfName != null) {

				Typeface font = sTypefaceCache.get(ttfName);
				if (null == font) {
					try {
						font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ttfName);
					}
					catch (Exception e) {

						// Returning here still leaves the caps and colors set above in effect.
						return;
					}

					sTypefaceCache.put(ttfName, font);
				}

				setTypeface(font);
			}
		}
	}
	
	/**
	 * Unlike init, this path also turns on subpixel and anti-alias paint flags. A null name or a
	 * failed load changes nothing, including the flags.
	 */
	public void setTypeface(String ttfName) {
		if (ttfName != null) {
			Typeface font = sTypefaceCache.get(ttfName);
			if (font == null) {
				try {
					font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ttfName);
				}
				catch (Exception e) {
					return;
				}
				
				sTypefaceCache.put(ttfName, font);
			}			
			setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			setTypeface(font);
		}
	}

	private Integer getStyleColor(TypedArray typedArray, int colorId, Resources res) {
		Integer colorRet = null;
		int ret = typedArray.getResourceId(colorId, -1);
		if (ret != -1) {
			String colorName = res.getResourceTypeName(ret);
			if (colorName.equalsIgnoreCase("color")) {
				colorRet = res.getColor(ret);
			}
		}
		return colorRet;
	}
		
	/**
	 * If viewOrActivity is neither an Activity nor a View, textView stays null and nothing
	 * changes. A view found under a recorded id must be a TextView or the cast throws.
	 */
	public static void useAlternativeTextColor(Object viewOrActivity, boolean alternative) {
		if (ResourceManager.Instance() != null && !ResourceManager.Instance().useAlternativeColors())
			return;
		if (viewOrActivity == null)
			return;
		
		for (Map.Entry<Integer, Integer> textColor : textColorsAlternative.entrySet()) {
			TextView textView = null;
			if (viewOrActivity instanceof Activity) 
				textView = (TextView)((Activity)viewOrActivity).findViewById(textColor.getKey());
			else if (viewOrActivity instanceof View) 
				textView = (TextView)((View)viewOrActivity).findViewById(textColor.getKey());
				
			
			if (textView != null) {
				if (alternative)
					textView.setTextColor(textColor.getValue());
				else
					textView.setTextColor(textColors.get(textColor.getKey()));
				textView.invalidate();
			}
		}
	}
	
	/**
	 * Renders the text in upper case using the current locale.
	 */
	private final TransformationMethod upperCaseTransformation = new TransformationMethod() {

	    private final Locale locale = getResources().getConfiguration().locale;

	    public CharSequence getTransformation(CharSequence source, View view) {
	        return (source != null) ? source.toString().toUpperCase(locale) : null;
	    }

	    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
	        /* do nothing */
	    }
	};
	
	// scales the text size of every FontTextView in the hierarchy once by the given factor
	public static void resizeByFactor(ViewGroup v, double factor) {
		// 0 and 1 leave sizes unchanged. A factor of 0.5 halves a size and 2 doubles it.
		if (factor == 0 || factor == 1)
			return;
		
		int nrOfChildren = v.getChildCount();		
		for(int i=0; i < nrOfChildren; ++i) {
			
			View childView = v.getChildAt(i);
			// Recursion reaches every nested ViewGroup. A FontTextView is not a ViewGroup, so it
			// falls through to the branch below.
			if (childView instanceof ViewGroup) { 
				resizeByFactor((ViewGroup)childView, factor);
			}
			else if(childView instanceof FontTextView) {
				FontTextView textview = (FontTextView)childView;
				// resizeFactor is overwritten even on an already resized view, so it shows the
				// last factor passed, while the size reflects only the first.
				textview.resizeFactor = factor;

				if (factor != 0 && !textview.resized) {
					// For example, 30 px with factor 0.75 gives 22.5, which setTextSize reads as
					// sp. On a device with density 2 and font scale 1, that is 45 px, which is 30
					// × 1.5.
					float size = textview.getTextSize();
					// getTextSize is in pixels and setTextSize takes sp; the only caller
					// (QuickMenuView) divides its factor by the density to suit this.
					float newSize = (float) (size * textview.resizeFactor);
					textview.setTextSize(newSize);
					textview.resized = true;
				}

				// forced rerender of textview, if visible
				textview.invalidate();
				textview.requestLayout();
			}
		}
	}

}
