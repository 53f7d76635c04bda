/*
 * Edit text that applies the font asset named by its ttf_name attribute. It resolves the name from
 * the literal attribute, then the styled attributes, then the default style, and keeps its own
 * static typeface cache of 12 entries.
 */
package de.velravik.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.EditText;

import de.velravik.maptripapplib.R;

public class FontEditText extends EditText {
	
	private String ttfName;

	private Context context;
	
	private static LruCache<String, Typeface> sTypefaceCache =
			new LruCache<String, Typeface>(12);
	
	public FontEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    this.context = context;
	    init(attrs, -1);
	}
	
	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		init(attrs, defStyle);
	}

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
		// Runs only for a positive defStyle, because the two-argument constructor passes -1.
		// defStyle is not forwarded to EditText.
		if (this.ttfName == null && defStyle > 0) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontWidget, defStyle, R.style.CustomButton);
			ttfName = typedArray.getString(R.styleable.FontWidget_ttf_name);
		}
		
		if (ttfName != null && !isInEditMode()) {

			Typeface font = sTypefaceCache.get(ttfName);
			if (null == font) {
				try {
					font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ttfName);
				}
				catch (Exception e) {
					
					// A failed load leaves the default typeface and caches nothing, so the next
					// instance tries to load the asset again.
					return;
				}
				                
				sTypefaceCache.put(ttfName, font);
			}
			
			setTypeface(font);
		}
	}

}
