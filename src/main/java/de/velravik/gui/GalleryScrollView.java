package de.velravik.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.velravik.maptripapplib.R;

import java.util.ArrayList;

/**
 * Class extends the HorizontalScrollView and supports showing an image list from either a local file or a
 * resource id.
 * If an image added from a resource id is clicked, an image list dialog pops up.
 *
 */
public class GalleryScrollView extends HorizontalScrollView {

	/**
	 * Right padding in pixels from the image_padding attribute; -1 when unset, and any value up to
	 * 0 adds no padding.
	 */
	private int imagePadding = -1;
	private LinearLayout ll;
	private Context context;
	/**
	 * Scaled widths of the children in child order, rebuilt in onSizeChanged; the snap logic in
	 * the touch listener walks this list.
	 */
	private ArrayList<Integer> imagesWidthList;
	private ArrayList<Integer> imagesResIdList;
	/**
	 * Sum of the scaled image widths, used to detect that the view is scrolled to the end.
	 */
	private int imageListWidth = -1;

	public GalleryScrollView(Context context) {
		super(context);
		init(context, null);
	}

	public GalleryScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GalleryScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Method handling the initialization
	 * @param context application context
	 * @param attrs attributes read with the GalleryScrollView styleable
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		// list store image width, to scale the image
		imagesWidthList = new ArrayList<Integer>();
		// list store image resource ids to show in dialog
		imagesResIdList = new ArrayList<Integer>();
		
		// get the value of padding width from xml
		TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.GalleryScrollView);
		// The -1 default keeps padding off unless the attribute is given.
		imagePadding = styleAttrs.getDimensionPixelSize(R.styleable.GalleryScrollView_image_padding, -1);
		
		ll = new LinearLayout(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// A HorizontalScrollView hosts a single child, so all images go into this one horizontal
		// row.
		this.addView(ll);

		setHorizontalScrollBarEnabled(false); // hide the scroll bar

		// set the touch listener on the scroll view
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Snapping happens only when the finger lifts or the gesture is cancelled;
				// returning false for other actions leaves normal scrolling to the view.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					int x = getScrollX();
					int position = 0;
					int index = 0;
					
					// calculate the scroll position
					for (int width : imagesWidthList) {
						// After subtracting, x is how far the scroll offset reaches past the end
						// of this image.
						x -= width;
						
						// fix the scroll position to the first image
						if (x < 0 && index == 0) {
							position = 0;
							break;
						}
						
						// fix the scroll position to the last image
						if ((imageListWidth - (getMeasuredWidth() + (getScrollX()))) < 10) {
							position = imageListWidth;
							break;
						}
						
						// Past the middle of this image snaps forward to its end; otherwise the
						// loop continues. E.g. widths 200,200 with scrollX 320: x becomes 120 then
						// -80, and -80-100 < 0 gives position 400.
						if (x-width/2 < 0) {
							position += width;
							break;
						}
						position += width;
						index++;
					}
					
					// scroll smoothly to the position
					GalleryScrollView.this.smoothScrollTo(position, 0);
					
					// Consuming the up event stops the view's own fling from overriding the smooth
					// scroll.
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Method for clearing the current image list
	 */
	public void clear() {
		// Only resource-id images are tracked here; the width list is rebuilt on the next size
		// change.
		if (imagesResIdList != null) {
			imagesResIdList.clear();
		}
		if (ll != null) {
			ll.removeAllViews();
		}
	}

	/**
	 * Adds a new image view from the resource id.
	 * @param resId drawable resource id of the image
	 */
	public void addImage(int resId) {
		if (resId != -1) {
			// Index of this image in imagesResIdList, so the dialog opens on the clicked image.
			final int startPos = imagesResIdList.size();
			imagesResIdList.add(resId);
			ImageView iv = new ImageView(context);
			iv.setImageResource(resId);
			
			// set padding on the right of each image
			if (imagePadding > 0) {
				iv.setPadding(0, 0, imagePadding, 0);
			}
			// register the onclick listener to show the image list in the fullscreen dialog
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The context may be a wrapper, so the activity is found by unwrapping; it
					// must be a FragmentActivity to show the dialog.
					FragmentManager fm = ((FragmentActivity) scanForActivity(context)).getSupportFragmentManager();
					GalleryFullscreenDialog dlg = new GalleryFullscreenDialog(imagesResIdList, startPos);
					dlg.show(fm, "dialog_gallery");
				}
			});
			
			ll.addView(iv);
		}
	}

	/**
	 * Adds a new image view from the file name
	 * @param path path of the image file
	 */
	public void addImage(String path) {
		if (path != null) {
			ImageView iv = new ImageView(context);
			iv.setImageBitmap(BitmapFactory.decodeFile(path));
			
			// set padding on the right of each image
			if (imagePadding > 0) {
				iv.setPadding(0, 0, imagePadding, 0);
			}
			
			ll.addView(iv);
		}
	}

	/**
	 * Scale the image in the image view using the boundbox dimension.
	 * The min of the width or height is used for the scale factor and the other dimension
	 * will be the max of the width or height. By this way, we can scale images in horizontal or vertical
	 * supported in the scroll view and ensures also the aspect ratio.
	 * @param view imageview for the image to scale
	 * @param boundBox dimension to bound the image to
	 * @return new calculated width value
	 */
	private int scaleImage(ImageView view, int boundBox) {
		// Non-positive bound returns -1, which is then stored as that image's width.
		if (	   boundBox <= 0) { 
			return -1;
		}

		Drawable drawing = view.getDrawable();
		if (drawing == null) {
			return 0;
		}

		// Only works for images set as bitmaps; other drawable types fail this cast.
		Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();
		if (bitmap == null) {
			return 0;
		}

		// Get current dimensions AND the desired bounding box
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float scale = 0.0f;
		float xScale = ((float) boundBox) / width;
		float yScale = ((float) boundBox) / height;

		// The smaller factor keeps both sides within boundBox and preserves aspect ratio. E.g.
		// 400x200 into 100: scales 0.25 and 0.5, so 0.25 gives 100x50.
		if (xScale <= yScale) {
			scale = xScale;
		} else {
			scale = yScale;
		}

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Create a new bitmap and convert it to a format understood by the ImageView 
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		width = scaledBitmap.getWidth(); // re-use
		height = scaledBitmap.getHeight(); // re-use
		view.setImageBitmap(scaledBitmap);

		view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		
		return width;
	}
	
	@Override
	/**
	 * Method called if the layout size is changed. This happens if the layout is created 
	 * or the orientation is changed.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every size change rescales each child to the new height and rebuilds the widths used for
		// snapping.
		imagesWidthList.clear();
		imageListWidth = 0;
		for (int i = 0; i < ll.getChildCount(); i++) {
			// Scaling works on the image already shown, so repeated size changes rescale an
			// earlier scaled copy.
			int iwidth = scaleImage((ImageView) ll.getChildAt(i), h);
			imagesWidthList.add(iwidth);
			imageListWidth += iwidth;
		}
	}

	/**
	 * Method which extracts the activity of the context, or null if there is none
	 * @param cont context to search
	 * @return the activity
	 */
    private static Activity scanForActivity(Context cont) {
        
        Activity a = null;
    	if (cont == null) {
    		a = null;
    	} else if (cont instanceof Activity) {
    		a = (Activity)cont;
    	} else if (cont instanceof ContextWrapper) { 
    		// Unwraps nested ContextWrappers recursively until an Activity or a non-wrapper is
    		// found.
    		a = scanForActivity(((ContextWrapper)cont).getBaseContext()); 
        } else {
        	a = null;
        }
        return a;
   }
}
