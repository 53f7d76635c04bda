/*
 * Lets a LinearLayout carry two backgrounds that can be swapped at runtime, and optionally makes
 * itself square while measuring. During inflation, init reads the square mode and the background
 * and background_2 attributes; each pair is resolved into a color value or a resource id and
 * stored in static maps keyed by view id. useAlternativeBackground later walks those maps, looks
 * each id up under the given activity or view, and applies one side of the pair. The maps are
 * shared by every instance until reset is called, so a view id must be set and should be unique
 * wherever switching is used.
 */
package de.velravik.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * wrapper for LinearLayout to be able to handle alternative backgrounds
 * 
 * iwLinearLayouts can handle 2 different backgrounds which can be switched at
 * runtime (see useAlternativeBackground)<br>
 * for xml files the attributes background and background_2 must be defined
 * 
 * xmlns:app="http://schemas.android.com/apk/res-auto" must be added to the
 * layout file<br>
 * 
 * iwLinearLayouts with background/background_2 will be switched automatically if
 * iwLinearLayout.useAlternativeBackground is called
 * 
 */
public class iwLinearLayout extends LinearLayout {
	/**
	 * View id to color int for the default and alternative background, used when neither
	 * background of a pair is a drawable.
	 */
	private static Map<Integer, Integer> backgrounds = new HashMap<Integer, Integer>();
	private static Map<Integer, Integer> backgroundsAlternative = new HashMap<Integer, Integer>();
	
	/**
	 * View id to resource id (drawable, or color resource) for pairs where at least one side is a
	 * drawable.
	 */
	private static Map<Integer, Integer> backgroundsDrawables = new HashMap<Integer, Integer>();
	private static Map<Integer, Integer> backgroundsDrawablesAlternative = new HashMap<Integer, Integer>();
	
	/**
	 * One of "height", "width" or "both"; null means onMeasure keeps the normal LinearLayout
	 * behaviour.
	 */
	private String squareMode = null;
	
	/**
	 * Only the two-argument constructor runs init, so views built with this one or the
	 * three-argument one get no square mode and are never registered for background switching.
	 */
	public iwLinearLayout(Context context) {
		super(context);
	}

	public iwLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public iwLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}   
	
	/**
	 * clears all maps
	 */
	public static void reset() {
		// Forgets every registered pair, so a later useAlternativeBackground call changes nothing
		// until layouts are inflated again.
		backgrounds.clear();
		backgroundsAlternative.clear();
		backgroundsDrawables.clear();
		backgroundsDrawablesAlternative.clear();
	}


	private void init(Context context, AttributeSet attrs) {
		
		// The raw app:square value is tried first; when it is absent, the FontWidget styleable
		// also picks up a value given through a style.
		squareMode = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "square");
		if (squareMode == null && !isInEditMode()) {
    		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
    		squareMode = styles.getString(R.styleable.FontWidget_square);
    	} 
    
		// Any other string turns squaring off rather than failing.
		if (squareMode != null) {
    		if (!squareMode.equals("height") && !squareMode.equals("width") && !squareMode.equals("both"))
    			squareMode = null;
    	}
		
    	// Backgrounds are only recorded outside the layout editor, and a missing ResourceManager
    	// counts as alternative colors being enabled.
    	if (!isInEditMode() && (ResourceManager.Instance() == null || ResourceManager.Instance().useAlternativeColors())) {
    		Resources res =  context.getResources();
    		
    		// -1 is View.NO_ID; the id is the map key, so it matters again when the pair is
    		// stored.
    		int id = getId();
    		if (id != -1)
    			Log.i("iwLinearLayout","Name: " + res.getResourceName(getId()));
    		
 
    		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.iwViewGroup);
    		
    		int bgIdAlternative = -1;	
    		// Gives a resource id only when android:background references a resource; a literal or
    		// absent value yields -1 and falls through to the styled lookups.
    		int bgId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
    		boolean bgIdSet = false;
    		boolean bgIdAlternativeSet = false;
    		// A single flag covers both backgrounds: if either one is a drawable, the pair is
    		// stored as resource ids, using the color resource id when the other value is a color.
    		boolean isDrawable = false;
    		int bgColorRes = -1;
    		int bgAltColorRes = -1;
    		
    		if (bgId != -1) {
    			Log.i("iwLinearLayout","background: " + bgId + " typename: " + res.getResourceTypeName(bgId) + " name: " + res.getResourceName(bgId));
    			
    			// A color resource is resolved to its color int right away, while bgColorRes keeps
    			// the id in case the pair has to be stored as resources.
    			if (res.getResourceTypeName(bgId).equalsIgnoreCase("color")) {
    				bgColorRes = bgId;
    				bgId = res.getColor(bgId);
    				bgIdSet = true;
    				Log.i("iwLinearLayout","background: " + bgId);
    			}
    			else if (res.getResourceTypeName(bgId).equalsIgnoreCase("drawable")) {
    				bgIdSet = true;
    				isDrawable = true;
    				Log.i("iwLinearLayout","background: " + bgId);
    			}
    		}
    		
    		if (!bgIdSet) {
    			// Second try: a color reached through the styled attributes, for example one set
    			// in a style.
    			Integer ibgId = getStyleColor(styles, R.styleable.iwViewGroup_android_background, res);
    			if (ibgId != null) {
    				bgId = ibgId;
    				bgColorRes = styles.getResourceId(R.styleable.iwViewGroup_android_background, -1);
    				bgIdSet = true;
    				Log.i("iwLinearLayout","styled background: " + bgId);
    			}
    		}
    		
    		if (!bgIdSet) {
    			// Last try: a drawable reached through the styled attributes; -1 leaves the
    			// background unset.
    			bgId = getStyleDrawable(styles, R.styleable.iwViewGroup_android_background, res);
    			if (bgId != -1) {
    				bgIdSet = true;
    				isDrawable = true;
    				Log.i("iwLinearLayout","styled background: " + bgId);
    			}
    		}
    		
    		// The alternative background follows the same three steps as the default one, using
    		// app:background_2.
    		bgIdAlternative = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "background_2", -1);
    		if (bgIdAlternative != -1) {
    			Log.i("iwLinearLayout","background 2: " + bgIdAlternative + " typename: " + res.getResourceTypeName(bgIdAlternative));
    			
    			if (res.getResourceTypeName(bgIdAlternative).equalsIgnoreCase("color")) {
    				bgAltColorRes = bgIdAlternative;
    				bgIdAlternative = res.getColor(bgIdAlternative);
    				bgIdAlternativeSet = true;
    				Log.i("iwLinearLayout","background 2: " + bgIdAlternative);
    			}
    			else if (res.getResourceTypeName(bgIdAlternative).equalsIgnoreCase("drawable")) {
    				bgIdAlternativeSet = true;
    				isDrawable = true;
    				Log.i("iwLinearLayout","background 2: " + bgIdAlternative);
    			}
    		}
    		
    		if (!bgIdAlternativeSet) {
    			Integer ibgId = getStyleColor(styles, R.styleable.iwViewGroup_background_2, res);
    			if (ibgId != null) {
    				bgIdAlternative = ibgId;
    				bgAltColorRes = styles.getResourceId(R.styleable.iwViewGroup_background_2, -1);
    				bgIdAlternativeSet = true;
    				Log.i("iwLinearLayout","styled background 2: " + bgIdAlternative);
    			}
    		}
    		
    		if (!bgIdAlternativeSet) {
    			bgIdAlternative = getStyleDrawable(styles, R.styleable.iwViewGroup_background_2, res);
    			if (bgIdAlternative != -1) {
    				bgIdAlternativeSet = true;
    				isDrawable = true;
    				Log.i("iwLinearLayout","styled background 2: " + bgIdAlternative);
    			}
    		}
    		
    		// Add background resources to Map
    		if (bgIdSet && bgIdAlternativeSet) {
    			// Both backgrounds were found, so the view must have an id to be switchable; a
    			// view with only one of them is skipped silently.
    			if (id != -1) 
    			{	
    				Log.i("iwLinearLayout","ADD " + res.getResourceName(getId()));
    				if (!isDrawable) {
    					// Both sides are colors here, so the resolved color ints are stored and
    					// later applied with setBackgroundColor.
    					backgrounds.put(getId(), bgId);
    					backgroundsAlternative.put(getId(), bgIdAlternative);
    				}
    				else {
    					backgroundsDrawables.put(getId(), bgColorRes != -1 ? bgColorRes : bgId);
    					backgroundsDrawablesAlternative.put(getId(), bgAltColorRes != -1 ? bgAltColorRes : bgIdAlternative);
    				}
    			}
    			else
    			{	
    				throw new RuntimeException("id must be set for background switching");
    			}	
    		}
    	}	
    }
    
    /**
     * Returns null rather than -1 for "not a color", because -1 is itself a valid color int
     * (opaque white).
     */
    private Integer getStyleColor(TypedArray styles, int idx, Resources res) {
    	Integer ret = null;
    	
    	int colorId = styles.getResourceId(idx, -1);
		if (colorId != -1 && (res.getResourceTypeName(colorId).equalsIgnoreCase("color"))) {
    		ret = res.getColor(colorId);
    	}
    	
    	return ret;
    }
    
    /**
     * Returns the resource id only when it names a drawable, otherwise -1.
     */
    private Integer getStyleDrawable(TypedArray styles, int idx, Resources res) {
    	Integer ret = -1;
    	int drawableId = styles.getResourceId(idx, -1);
		if (drawableId != -1 && (res.getResourceTypeName(drawableId).equalsIgnoreCase("drawable"))) {
			ret = drawableId;
    	}
    	
    	return ret;
    }
    
    /**
	 * sets all iwLinearLayouts within the activity or the specific view to the
	 * alternative background style (default background will restored if
	 * alternative is set to false)<br>
	 * 
	 * @param activityOrView activity or view
	 * @param useAlternative true to use alternative style, false to restore default style
	 */
    @SuppressLint("NewApi")
	public static void useAlternativeBackground(Object activityOrView, boolean useAlternative) {
    	
    	 // No state is kept here, so a null target simply does nothing, and layouts inflated after
    	 // a call show their default background until this is called again.
    	 if (activityOrView == null)
    		 return;
    		 
         // Color pairs first; ids that are not found under the target, such as views of another
         // screen, are skipped.
         for (Map.Entry<Integer, Integer> ev : backgroundsAlternative.entrySet()) {
        	
            	iwLinearLayout iwLinearLayout = null;
            	
            	if (activityOrView instanceof Activity)
            		iwLinearLayout =  (iwLinearLayout)((Activity)activityOrView).findViewById(ev.getKey());
            	else if (activityOrView instanceof View)
            		iwLinearLayout =  (iwLinearLayout)((View)activityOrView).findViewById(ev.getKey());
            		
                if (iwLinearLayout != null) {
                	// The stored values are color ints, so setBackgroundColor is used instead of a
                	// resource setter.
                	if (useAlternative)
                		iwLinearLayout.setBackgroundColor(ev.getValue());
                	else
                		iwLinearLayout.setBackgroundColor(backgrounds.get(ev.getKey()));
                	
                	iwLinearLayout.invalidate();
                }
            }
            
            // Drawable pairs hold resource ids, which setBackgroundResource resolves whether they
            // name a drawable or a color.
            for (Map.Entry<Integer, Integer> ev : backgroundsDrawablesAlternative.entrySet()) {
            	
            	iwLinearLayout iwLinearLayout = null;
            	
            	if (activityOrView instanceof Activity)
            		iwLinearLayout =  (iwLinearLayout)((Activity)activityOrView).findViewById(ev.getKey());
            	else if (activityOrView instanceof View)
            		iwLinearLayout =  (iwLinearLayout)((View)activityOrView).findViewById(ev.getKey());
            		
                if (iwLinearLayout != null) {
                	if (useAlternative)
                		iwLinearLayout.setBackgroundResource(ev.getValue());
                	else
                		iwLinearLayout.setBackgroundResource(backgroundsDrawables.get(ev.getKey()));
                	
                	iwLinearLayout.invalidate();
                	
                	
                }
            }
    }
    
    
    
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	// Without a valid square mode, measuring is left entirely to LinearLayout.
    	if (squareMode == null) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}
    	
    	int width;
		// WRAP_CONTENT, MATCH_PARENT (FILL_PARENT is the same constant) and 0 all take the size
		// the parent offers; only a fixed layout width is used as given.
		if (getLayoutParams().width == FrameLayout.LayoutParams.WRAP_CONTENT)
			width = MeasureSpec.getSize(widthMeasureSpec);
		else if (getLayoutParams().width == FrameLayout.LayoutParams.FILL_PARENT || getLayoutParams().width == FrameLayout.LayoutParams.MATCH_PARENT)
			width = MeasureSpec.getSize(widthMeasureSpec);
		else if (getLayoutParams().width == 0)
			width = MeasureSpec.getSize(widthMeasureSpec);
		else
			width = getLayoutParams().width;
		
		int height;
		if (getLayoutParams().height == FrameLayout.LayoutParams.WRAP_CONTENT)
			height = MeasureSpec.getSize(heightMeasureSpec);
		else if (getLayoutParams().height == FrameLayout.LayoutParams.FILL_PARENT || getLayoutParams().height == FrameLayout.LayoutParams.MATCH_PARENT)
			height = MeasureSpec.getSize(heightMeasureSpec);
		else if (getLayoutParams().height == 0)
			height = MeasureSpec.getSize(heightMeasureSpec);
		else
			height = getLayoutParams().height;
		
		// The side length comes from the chosen dimension; for "both", width 300 and height 500
		// give 300.
		int max = -1;
		if (squareMode.equals("height")) {
				 max = height;
		}
		else if (squareMode.equals("width")) {
			max = width;
		}
		else if (squareMode.equals("both")) {
			 max = Math.min(width, height);
		}
		
		// A zero side falls back to height, then to width; in "height" mode with a height of 0 and
		// a width of 200, the result is a 200 by 200 square.
		if (max == 0)
			max = height;
		
		if (max == 0)
			max = width;
		
		Log.i("iwLinearLayout","onMeasure squareMode " + squareMode + " min " + max);
		
		// Measure
		setMeasuredDimension(max | MeasureSpec.EXACTLY, max | MeasureSpec.EXACTLY);
		// OR-ing with EXACTLY turns max into an exact measure spec, so LinearLayout measures its
		// children inside a max by max box and records that size.
		super.onMeasure(max | MeasureSpec.EXACTLY, max | MeasureSpec.EXACTLY);
    }
}
