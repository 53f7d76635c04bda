package de.velravik.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * wrapper for ImageView to be able to handle alternative images
 * 
 * iwImageViews can handle 2 different images which can be switched at runtime
 * (see useAlternativeSrc and setImageResource)<br>
 * for xml files the attributes src and src_2 must be defined
 * 
 * xmlns:app="http://schemas.android.com/apk/res-auto" must be added to the
 * layout file<br>
 * 
 */
public class iwImageView extends ImageView {
	/**
	 * Both maps are static and keyed by view id, so views sharing an id overwrite each other's
	 * entries until reset() is called.
	 */
	private static Map<Integer, Integer> imageViewSrcs = new HashMap<Integer, Integer>();
	private static Map<Integer, Integer> imageViewAlternativeSrcs = new HashMap<Integer, Integer>();
	/**
	 * Shared by all instances; setImageResource(int, int) reads it to choose which of the two
	 * images to show.
	 */
	private static boolean useAlternative = false;
	
	/**
	 * 0 means no resizing; resizeByFactor sets it on matching children before it requests a new
	 * layout.
	 */
	public double resizeFactor = 0;
	/**
	 * Set after the first scaled measure so that later passes keep the scaled layout params and do
	 * not scale again.
	 */
	private boolean resized = false;

	/**
	 * This constructor and the three-argument one skip init, so those views are never registered
	 * for switching.
	 */
	public iwImageView(Context context) {
		super(context);
	}

	public iwImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public iwImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * clears all maps
	 */
	public static void reset() {
		imageViewSrcs.clear();
		imageViewAlternativeSrcs.clear();
	}

	private void init(Context context, AttributeSet attrs) {
		// Images are registered only when ResourceManager is absent or alternative colors are
		// enabled, and never in the layout editor.
		if (!isInEditMode() && (ResourceManager.Instance() == null || ResourceManager.Instance().useAlternativeColors())) {
    		
    		Resources res =  context.getResources();
    		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.iwImageView);
    		
    		if (getId() != View.NO_ID)
    			Log.i("iwImageView","Name: " + res.getResourceName(getId()));
    		
    		int idSrc = -1;
    		int idSrcAlternative = -1;

    		// The plain android:src attribute is read first; the styled value is only a fallback
    		// when the attribute is not a resource reference.
    		idSrc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
    		if (idSrc != -1)
    			Log.i("iwImageView","src: " + idSrc + " name: " + res.getResourceName(idSrc));
    		
    		if (idSrc == -1) {
    			idSrc = styledAttrs.getResourceId(R.styleable.iwImageView_android_src, -1);
    			if (idSrc != -1)
        			Log.i("iwImageView","src: " + idSrc + " name: " + res.getResourceName(idSrc));
    		}
    		
    		idSrcAlternative = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "src_2", -1);
    		if (idSrcAlternative != -1)
    			Log.i("iwImageView","src 2: " + idSrcAlternative + " name: " + res.getResourceName(idSrcAlternative));
    		
    		if (idSrcAlternative == -1) {
    			idSrcAlternative = styledAttrs.getResourceId(R.styleable.iwImageView_src_2, -1);
    			if (idSrcAlternative != -1)
        			Log.i("iwImageView","src 2: " + idSrcAlternative + " name: " + res.getResourceName(idSrcAlternative));
    		}
    		
    		// A view is registered only if both images resolve; a single image leaves it out of
    		// switching.
    		if (idSrc != -1 && idSrcAlternative != -1) {
    			// A view without an id is stored under -1, so all such views share one entry.
    			imageViewSrcs.put(getId(), idSrc);
        		imageViewAlternativeSrcs.put(getId(), idSrcAlternative);
    		}
    	}
	}
	

	/**
	 * sets an image resource (similar to setImageResource) but also handles alternative images
	 * 
	 * @param src default image
	 * @param srcAlternative alternative image
	 */
	public void setImageResource(int src, int srcAlternative) {
		// Like init and useAlternativeSrc, a missing ResourceManager is treated as alternative
		// colors being enabled.
		if (ResourceManager.Instance() != null && !ResourceManager.Instance().useAlternativeColors()) {
			setImageResource(src);
		}
		else {
			imageViewSrcs.put(getId(), src);
			imageViewAlternativeSrcs.put(getId(), srcAlternative);
		
			// The current global mode decides the image, so a view set after a switch still
			// matches its siblings.
			setImageResource((useAlternative == false ? src  : srcAlternative));
		}
	}

	/**
	 * sets all iwImageViews within the activity or the specific view to the
	 * alternative style (default style will restored if alternative is set to
	 * false)<br>
	 * 
	 * @param activityOrView activity or view
	 * @param alternative true to use alternative style, false to restore default style
	 */
	@SuppressLint("NewApi")
	public static void useAlternativeSrc(Object activityOrView, boolean alternative) {
		// The mode flag is stored before the null check, so passing null only changes which image
		// later calls to setImageResource(int, int) pick.
		if (ResourceManager.Instance() == null || ResourceManager.Instance().useAlternativeColors()) {
			
			useAlternative = alternative;
			
			if (activityOrView == null)
				return;
				
			// Only registered ids are visited, and each is looked up under the given root; ids
			// outside that root are skipped.
			for (Map.Entry<Integer, Integer> ev : imageViewAlternativeSrcs.entrySet()) {
		
				ImageView iwImageView = null;
				
				if (activityOrView instanceof Activity)
					iwImageView = ((Activity)activityOrView).findViewById(ev.getKey());
				else if (activityOrView instanceof View)
					iwImageView = ((View)activityOrView).findViewById(ev.getKey());
					
				if (iwImageView != null) {
					if (alternative) {
						iwImageView.setImageResource(ev.getValue());
					}
					else {
						iwImageView.setImageResource(imageViewSrcs.get(ev.getKey()));
					}
					iwImageView.invalidate();
					
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * "shrinks" the ViewGroup children recursive
	 * 
	 * e.g.: let's assume we have TEXT,IMAGE<br>
	 * => with factor 0.5 the next layout draw of IMAGE will result in TEXT,SCALED_IMAGE<br>
	 * => with factor 0 or 1 the iwImageViews will be ignored
	 * 
	 * @param viewGroup parent ViewGroup
	 * @param factor resize factor of the child components, 0 will ignore the iwImageViews
	 */
	public static void resizeByFactor(ViewGroup viewGroup, double factor) {
		Log.v("iwImageView", "resizeByFactor " + factor);
		
		// A factor of 0 or 1 returns before any child is touched, so earlier factors stay on the
		// views.
		if (factor != 0 && factor != 1) {
			int childs = viewGroup.getChildCount();
			for (int i = 0; i < childs; i++)	{
				View childView = viewGroup.getChildAt(i);
			
				// Nested groups are handled by recursion; only iwImageView leaves get the factor.
				if (childView instanceof ViewGroup) {
					iwImageView.resizeByFactor((ViewGroup)childView, factor);
				}
				else if (childView instanceof iwImageView) {
					((iwImageView) childView).resizeFactor = factor;
					childView.requestLayout();
				}
			}
		}
	}
	
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		// Plain measuring is used when there is no factor or the view has already been scaled
		// once.
		if (resizeFactor == 0 || resized) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int width;
		// Wrap, match and 0 (weighted) sizes all take the size the parent offers; only a fixed
		// size in pixels is used as it stands.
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
		
		// A negative size falls back to normal measuring and leaves resized false.
		if (width < 0 || height < 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
			
		// Compound assignment truncates toward zero, e.g. a width of 101 with factor 0.5 becomes
		// 50.
		width *= resizeFactor;
		height *= resizeFactor;
		resized = true;
		
		// Set LayoutParams
		ViewGroup.LayoutParams params = getLayoutParams();
		// The EXACTLY mode bits are ORed into the stored layout params, so later passes read those
		// values as fixed sizes.
		params.height = height | MeasureSpec.EXACTLY;
		params.width = width | MeasureSpec.EXACTLY;
		
		// Measure
		setMeasuredDimension(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
		super.onMeasure(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
	}
	
	
}
