/*
 * Provides a RelativeLayout that can force itself square and can swap between two backgrounds per
 * view id. The two-argument constructor runs init, which reads the "square" mode and, when
 * alternative colors apply, resolves background and background_2 from inline attributes or the
 * style. Resolved pairs go into static maps keyed by view id, shared by every instance.
 * useAlternativeBackground later finds each registered id under an activity or view and applies
 * either set, and reset empties the maps. onMeasure sizes the layout from one edge when a square
 * mode is set.
 */
package de.velravik.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Log;

import java.util.HashMap;
import java.util.Map;

public class iwRelativeLayout extends RelativeLayout {
	/**
	 * Color pairs: backgrounds holds resolved ARGB values and backgroundsAlternative the matching
	 * second colors, always written together under the same view id.
	 */
	private static Map<Integer, Integer> backgrounds = new HashMap<Integer, Integer>();
	private static Map<Integer, Integer> backgroundsAlternative = new HashMap<Integer, Integer>();
	/**
	 * Drawable pairs, holding resource ids for setBackgroundResource; a later layout with the same
	 * id overwrites an earlier entry.
	 */
	private static Map<Integer, Integer> backgroundsDrawables = new HashMap<Integer, Integer>();
	private static Map<Integer, Integer> backgroundsDrawablesAlternative = new HashMap<Integer, Integer>();
	
	public iwRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public iwRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public iwRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * After clearing, useAlternativeBackground changes nothing until layouts are inflated again
	 * and re-register.
	 */
	public static void reset() {
		backgrounds.clear();
		backgroundsAlternative.clear();
		backgroundsDrawables.clear();
		backgroundsDrawablesAlternative.clear();
	}

	private String squareMode = null;

	private void init(Context context, AttributeSet attrs) {
		// The inline value wins; the styled value is read only outside edit mode.
		squareMode = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "square");
		if (squareMode == null && !isInEditMode()) {
			TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.FontWidget);
			squareMode = styleAttrs.getString(R.styleable.FontWidget_square);
		}
		// Any value other than height, width or both disables squaring.
		if (squareMode != null && !(squareMode.equals("height") || squareMode.equals("width") || squareMode.equals("both")))
			squareMode = null;
		
		// Background registration runs only outside edit mode, and only when no ResourceManager
		// exists or it asks for alternative colors.
		if (!isInEditMode() && ((ResourceManager.Instance() == null) || ResourceManager.Instance().useAlternativeColors()))
		{
			Resources res = context.getResources();
			int id = getId();
			if (id != -1)
				Log.i("iwRelativeLayout", "Name: " + res.getResourceName(getId()));
			TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.iwViewGroup);
			int background = -1;
			int background_2 = -1;
			boolean backgroundSet = false, background_2Set = false;
			boolean drawable = false;
			int backgroundId = -1, background_2Id = -1;
			// A color resource keeps its id in backgroundId and turns background into the resolved
			// color; a drawable leaves background as the resource id.
			background = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
			if (background != -1) {
				Log.i("iwRelativeLayout", "background: " + background + " typename: " + res.getResourceTypeName(background) + " name: " + res.getResourceName(background));
				if (res.getResourceTypeName(background).equalsIgnoreCase("color")) {
					backgroundSet = true;
					backgroundId = background;
					background = res.getColor(background);
					Log.i("iwRelativeLayout", "background: " + background);
				} else if (res.getResourceTypeName(background).equalsIgnoreCase("drawable")) {
					backgroundSet = true;
					drawable = true;
					Log.i("iwRelativeLayout", "background: " + background);
				}
			}
			// Style fallback: a color is tried first, then a drawable.
			if (!backgroundSet) {
				Integer value = getStyleColor(styleAttrs, R.styleable.iwViewGroup_android_background, res);
				if (value != null) {
					background = value;
					backgroundId = styleAttrs.getResourceId(R.styleable.iwViewGroup_android_background, -1);
					backgroundSet = true;
					Log.i("iwRelativeLayout", "styled background: " + background);
				}
			}
			if (!backgroundSet) {
				background = getStyleDrawable(styleAttrs, R.styleable.iwViewGroup_android_background, res);
				if (background != -1) {
					backgroundSet = true;
					drawable = true;
					Log.i("iwRelativeLayout", "styled background: " + background);
				}
			}
			// background_2 is resolved the same way, from the app namespace attribute, then the
			// style.
			background_2 = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "background_2", -1);
			if (background_2 != -1) {
				Log.i("iwRelativeLayout", "background 2: " + background_2 + " typename: " + res.getResourceTypeName(background_2));
				if (res.getResourceTypeName(background_2).equalsIgnoreCase("color")) {
					background_2Set = true;
					background_2Id = background_2;
					background_2 = res.getColor(background_2);
					Log.i("iwRelativeLayout", "background 2: " + background_2);
				} else if (res.getResourceTypeName(background_2).equalsIgnoreCase("drawable")) {
					background_2Set = true;
					drawable = true;
					Log.i("iwRelativeLayout", "background 2: " + background_2);
				}
			}
			if (!background_2Set) {
				Integer value = getStyleColor(styleAttrs, R.styleable.iwViewGroup_background_2, res);
				if (value != null) {
					background_2 = value;
					background_2Id = styleAttrs.getResourceId(R.styleable.iwViewGroup_background_2, -1);
					background_2Set = true;
					Log.i("iwRelativeLayout", "styled background 2: " + background_2);
				}
			}
			if (!background_2Set) {
				background_2 = getStyleDrawable(styleAttrs, R.styleable.iwViewGroup_background_2, res);
				if (background_2 != -1) {
					background_2Set = true;
					drawable = true;
					Log.i("iwRelativeLayout", "styled background 2: " + background_2);
				}
			}
	
			// A pair is registered only when both backgrounds resolved; the maps are keyed by id,
			// so a missing id is fatal.
			if (backgroundSet && background_2Set) {
				if (id == -1)
					throw new RuntimeException("id must be set for background switching");
				Log.i("iwRelativeLayout", "ADD " + res.getResourceName(getId()));
				// One drawable flag covers both, so if either side is a drawable the pair goes
				// into the drawable maps.
				if (!drawable){
					backgrounds.put(getId(), background);
					backgroundsAlternative.put(getId(), background_2);
				}
				else {
					// For a color side the resolved value is not a resource id, so the saved color
					// resource id is stored instead; for example, a color primary with a drawable
					// alternate stores the color resource id beside the drawable id.
					backgroundsDrawables.put(getId(), backgroundId != -1 ? backgroundId : background);
					backgroundsDrawablesAlternative.put(getId(), background_2Id != -1 ? background_2Id : background_2);
				}
			}
		}
	}

	/**
	 * Returns the resolved color, or null when the attribute is absent or not a color resource.
	 */
	private Integer getStyleColor(TypedArray styleAttrs, int id, Resources res) {
		Integer value = null;
		int background = styleAttrs.getResourceId(id, -1);
		if (background != -1) {
			if (res.getResourceTypeName(background).equalsIgnoreCase("color")) {
				value = res.getColor(background);
			}
		}
		return value;
	}
	
	/**
	 * Returns the resource id, or -1 when the attribute is absent or not a drawable.
	 */
	private Integer getStyleDrawable(TypedArray styleAttrs, int id, Resources res) {
		int value = styleAttrs.getResourceId(id, -1);
		if (value != -1) {
			if (!res.getResourceTypeName(value).equalsIgnoreCase("drawable")) {
				value = -1;
			}
		}
		return value;
	}

	/**
	 * Each registered id is looked up under the given root; ids not found there are skipped, and
	 * found views are cast to RelativeLayout.
	 */
	public static void useAlternativeBackground(Object viewOrActivity, boolean alternative) {
		if (((ResourceManager.Instance() == null) || ResourceManager.Instance().useAlternativeColors()) && (viewOrActivity != null)) {
			RelativeLayout ll;
			for (Map.Entry<Integer, Integer> entry : backgroundsAlternative.entrySet()) {
				ll = null;
				if ( viewOrActivity instanceof Activity )
					ll = (RelativeLayout)((Activity) viewOrActivity).findViewById(entry.getKey());
				else if (viewOrActivity instanceof View )
					ll = (RelativeLayout)((View) viewOrActivity).findViewById(entry.getKey());
				if (ll != null) {
					if (alternative) {
						ll.setBackgroundColor(entry.getValue());
					} else {
						// A key in backgroundsAlternative always has a partner in backgrounds,
						// since init puts both together.
						ll.setBackgroundColor(backgrounds.get(entry.getKey()));
					}
					ll.invalidate();
				}
			}
			for (Map.Entry<Integer, Integer> entry : backgroundsDrawablesAlternative.entrySet()) {
				ll = null;
				if ( viewOrActivity instanceof Activity )
					ll = (RelativeLayout)((Activity) viewOrActivity).findViewById(entry.getKey());
				else if (viewOrActivity instanceof View )
					ll = (RelativeLayout)((View) viewOrActivity).findViewById(entry.getKey());
				if (ll != null) {
					if (alternative) {
						ll.setBackgroundResource(entry.getValue());
					} else {
						ll.setBackgroundResource(backgroundsDrawables.get(entry.getKey()));
					}
					ll.invalidate();
				}
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (squareMode == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int width;
			int height;
	
			// Measure Width
			if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
				// WRAP_CONTENT, MATCH_PARENT and a zero size all take the size from the spec; only
				// an explicit pixel size uses the layout parameter.
				width = MeasureSpec.getSize(widthMeasureSpec);
			} else if (getLayoutParams().width == LayoutParams.FILL_PARENT || getLayoutParams().width == LayoutParams.MATCH_PARENT) {
				width = MeasureSpec.getSize(widthMeasureSpec);
			} else if (getLayoutParams().width == 0) {
				width = MeasureSpec.getSize(widthMeasureSpec);
			} else {
				width = getLayoutParams().width;
			}
	
			// Measure Height
			if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
				height = MeasureSpec.getSize(heightMeasureSpec);
			} else if (getLayoutParams().height == LayoutParams.FILL_PARENT || getLayoutParams().height == LayoutParams.MATCH_PARENT) {
				height = MeasureSpec.getSize(heightMeasureSpec);
			} else if (getLayoutParams().height == 0) {
				height = MeasureSpec.getSize(heightMeasureSpec);
			} else {
				height = getLayoutParams().height;
			}
	
			// The chosen edge becomes the side; with both, width 300 and height 200 give 200.
			int size = -1;
			if (squareMode.equals("height"))
				size = height;
			else if (squareMode.equals("width"))
				size = width;
			else if (squareMode.equals("both"))
				size = Math.min(width, height);
			// A zero side falls back to height, then width, so a weighted zero edge still gets a
			// size.
			if (size == 0)
				size = height;
			if (size == 0)
				size = width;
			// The same exact spec goes to super, so children are laid out inside the square
			// bounds.
			setMeasuredDimension(size | MeasureSpec.EXACTLY, size | MeasureSpec.EXACTLY);
			super.onMeasure(size | MeasureSpec.EXACTLY, size | MeasureSpec.EXACTLY);
		}
	}
}
