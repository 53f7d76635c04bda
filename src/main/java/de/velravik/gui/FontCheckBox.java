/*
 * Check box that applies a TrueType font asset named by a ttf_name attribute, can render its text
 * in upper case, and remembers a normal and an alternative text color for each view id. Both
 * constructors pass the attribute set to init, which resolves the font name and loads the typeface
 * through a static cache shared by every instance. When ResourceManager reports that alternative
 * colors are in use, init stores both colors under the view id in two static maps.
 * useAlternativeTextColor later finds those ids in an activity and switches their colors, and
 * reset empties the maps.
 */
package de.velravik.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FontCheckBox extends CheckBox {
	
	/**
	 * Keyed by view id, so check boxes that share an id overwrite each other's entry. Entries are
	 * added only in pairs with textColorsAlternative.
	 */
	private static Map<Integer, Integer> textColors = new HashMap<Integer, Integer>();
	private static Map<Integer, Integer> textColorsAlternative = new HashMap<Integer, Integer>();
	
	private boolean allCaps = false;
	private String ttfName;

	private Context context;
	
	/**
	 * Typefaces by asset name, holding at most 12 entries. The cache is static, so it is shared by
	 * all check boxes for the life of the process.
	 */
	private static LruCache<String, Typeface> sTypefaceCache =
			new LruCache<String, Typeface>(12);
	
	public FontCheckBox(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    this.context = context;
	    init(attrs, -1);
	}
	
	/**
	 * defStyle is not passed to CheckBox here; init only uses it as a fallback source for
	 * ttf_name.
	 */
	public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		init(attrs, defStyle);
	}
	
	/**
	 * After this call, useAlternativeTextColor has nothing to switch until newly inflated check
	 * boxes register their colors again.
	 */
	public static void reset() {
		textColors.clear();
		textColorsAlternative.clear();
	}

	/**
	 * The font name comes from the first source that gives a non-null value: the literal
	 * app-namespace attribute, then the styled FontWidget attributes, then defStyle with
	 * CustomButton as the default style.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		
		String nameSpace = "http://schemas.android.com/apk/res-auto";
		this.ttfName = attrs.getAttributeValue(nameSpace,"ttf_name");
		if (this.ttfName == null) {
		    // Obtain a typedArray and your attributes
		    // are indexed with int going from 0,1,2...
		    // You can read as Drawable/Boolean/Integer/Float this way
		    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
		    this.ttfName = typedArray.getString(R.styleable.FontWidget_ttf_name);
		}
		// The two-argument constructor passes -1, so this fallback runs only when a real style
		// resource is given.
		if (this.ttfName == null && defStyle > 0) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontWidget, defStyle, R.style.CustomButton);
			ttfName = typedArray.getString(R.styleable.FontWidget_ttf_name);
		}
		// Only the literal string "true" enables all caps; a reference to a boolean resource is
		// not resolved.
		String textAllCaps = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textAllCaps");
		if (textAllCaps != null) {
			if (textAllCaps.equals("true"))
				this.allCaps = true;
		}
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
		if (ResourceManager.Instance() != null && ResourceManager.Instance().useAlternativeColors()) {
			Resources res = context.getResources();

			// get text color from input attribute
			int color = 0;
			
			// if text color could be found in input attributes, save it for later usage
			boolean colorSet = false;
			boolean colorAltSet = false;
			
			// get standard color from clear attribute
			color = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", -1);
			// getAttributeResourceValue returns -1 when the attribute is missing or holds a
			// literal value such as #ff0000, so only references to resources of type color are
			// used.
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

		// Skipped in the layout editor, so previews keep the default typeface.
		if (ttfName != null && !isInEditMode()) {

			Typeface font = sTypefaceCache.get(ttfName);
			if (null == font) {
				try {
					font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ttfName);
				}
				catch (Exception e) {
					
					// If the asset is missing or unreadable, init stops here and the view keeps
					// its default typeface. All caps and colors were already handled above, so
					// they still apply.
					return;
				}
				                
				sTypefaceCache.put(ttfName, font);
			}
			
			setTypeface(font);
		}
	}
	
	/**
	 * Applies a font asset by name at runtime through the same cache as init. A null name or a
	 * failed load leaves the current typeface unchanged.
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
			setTypeface(font);
		}
	}

	/**
	 * Returns a color only when the styled attribute references a resource of type color.
	 * Otherwise it returns null, which callers treat as "not set".
	 */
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
	 * Returns early only when a ResourceManager exists and turns alternative colors off. With no
	 * ResourceManager, the stored colors are still applied.
	 */
	public static void useAlternativeTextColor(Activity act, boolean alternative) {
		if (ResourceManager.Instance() != null && !ResourceManager.Instance().useAlternativeColors())
			return;
		if (act == null)
			return;
		
		for (Map.Entry<Integer, Integer> textColor : textColorsAlternative.entrySet()) {
			// Only views in the activity's current hierarchy are found, and a view found under a
			// recorded id must be a CheckBox or the cast throws. Because entries are stored and
			// cleared in pairs, textColors.get always has a value for each key.
			CheckBox checkBox = (CheckBox)act.findViewById(textColor.getKey());
			if (checkBox != null) {
				if (alternative)
					checkBox.setTextColor(textColor.getValue());
				else
					checkBox.setTextColor(textColors.get(textColor.getKey()));
				checkBox.invalidate();
			}
		}
	}

	/**
	 * Renders the text in upper case using the current locale.
	 */
	private final TransformationMethod upperCaseTransformation = new TransformationMethod() {

	    // The locale is captured once, when the view is constructed, so a later locale change does
	    // not affect how this view upper-cases its text.
	    private final Locale locale = getResources().getConfiguration().locale;

	    public CharSequence getTransformation(CharSequence source, View view) {
	        return (source != null) ? source.toString().toUpperCase(locale) : null;
	    }

	    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
	        /* do nothing */
	    }
	};

}
