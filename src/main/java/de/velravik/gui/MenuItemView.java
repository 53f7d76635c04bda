/*
 * Builds a square menu tile. When created from XML, it inflates the layout named by the
 * android:layout attribute into a full-size inner LinearLayout, then fills the views with ids
 * image and text from android:src and android:text. Only the constructor taking just an
 * AttributeSet runs this inflation. On each measure pass it shrinks to a square whose side is the
 * smaller offered dimension, stores that side and reports it to an optional MeasureListener. A
 * listener set after a measure pass gets the stored side at once, so the order of setListener and
 * layout does not matter.
 */
package de.velravik.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.velravik.maptripapplib.R;

public class MenuItemView extends LinearLayout {
	
	private FontTextView text;
	private ImageView image;
	/**
	 * Side of the last measured square, and -1 until the first onMeasure, so setListener can tell
	 * whether there is a size to report yet.
	 */
	private int size = -1;
	
	public interface MeasureListener {
		void onViewMeasure(int size);
	}

	private MeasureListener listener;
	
	public MenuItemView(Context context) {
		super(context);
	}

	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(MeasureListener ml) {
		this.listener = ml;
		if(listener != null && size >= 0) {
			listener.onViewMeasure(size);
		}
	}
	
	public void removeListener() {
		listener = null;
	}

	private void init(Context context, AttributeSet attrs) {

		if(!isInEditMode()) {
			// Each attribute is read first as a raw android-namespace resource reference, with the
			// styleable index as fallback when that gives -1, so both forms resolve to a resource
			// id; src and text follow the same pattern.
			int layoutResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "layout", -1);
			if(layoutResId == -1) {
				TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView);
				layoutResId = ta.getResourceId(R.styleable.MenuItemView_android_layout, -1);
			}
			int imageResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
			if(imageResId == -1) {
				TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView);
				imageResId = ta.getResourceId(R.styleable.MenuItemView_android_src, -1);
			}
			int textResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
			if(textResId == -1) {
				TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView);
				textResId = ta.getResourceId(R.styleable.MenuItemView_android_text, -1);
			}
			
			if(layoutResId != -1){ 
				LinearLayout l = new LinearLayout(getContext());
				ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				l.setLayoutParams(params);
				// The wrapper is added before inflating into it so the inflated children are
				// descendants of this view and findViewById below can reach them.
				addView(l);
	
				inflate(getContext(), layoutResId, l);
				
				image = (ImageView)findViewById(R.id.image);
				text = (FontTextView)findViewById(R.id.text);
				
				// If the layout lacks these ids, the fields stay null and the attribute is
				// ignored; a missing src or text attribute leaves the inflated view as it is.
				if(imageResId > -1 && image != null) {
					image.setImageResource(imageResId);					
				}
				
				if(textResId > -1 && text != null) {
					text.setText(textResId);
				}
				
			}
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		
		// Every case except a fixed pixel size takes the size offered by the parent, and a fixed
		// layout width wins over the spec; for example, a width of 120 under a 300 wide spec gives
		// 120.
		if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else if (getLayoutParams().width == LayoutParams.MATCH_PARENT
				|| getLayoutParams().width == LayoutParams.FILL_PARENT) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else if (getLayoutParams().width == 0) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			width = getLayoutParams().width;
		}

		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (getLayoutParams().height == LayoutParams.MATCH_PARENT
				|| getLayoutParams().height == LayoutParams.FILL_PARENT) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (getLayoutParams().height == 0) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			height = getLayoutParams().height;
		}
		
		// Example: 300 wide by 200 high gives a side of 200 for both dimensions.
		int newSize = Math.min(width, height);
		setMeasuredDimension(newSize | MeasureSpec.EXACTLY, newSize | MeasureSpec.EXACTLY);
		this.size = newSize;
		if(listener != null) {
			listener.onViewMeasure(size);
		}
		// The parent measure runs with the square as exact specs so the children fit inside it;
		// the listener is called first, so it sees the side before the children are measured.
		super.onMeasure(newSize | MeasureSpec.EXACTLY, newSize | MeasureSpec.EXACTLY);
	}

}
