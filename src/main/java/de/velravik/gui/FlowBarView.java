/*
 * Draws route flow as one bar of colored line segments, horizontal by default or vertical when the
 * orientation attribute is "1". setFlowData stores a copy of the segments along with the route
 * length and an optional limit, then requests a redraw. onMeasure records the view size and sets
 * the stroke of all three paints to the bar's thickness. onDraw scales segment lengths to pixels
 * and stops once the limit is reached.
 */
package de.velravik.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.velravik.maptrip.apihelper.route.FlowData;
import de.velravik.maptrip.apihelper.route.FlowDataType;
import de.velravik.maptripapplib.R;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlowBarView extends View
{

	private Paint paintRed = new Paint();
	private Paint paintGreen = new Paint();
	private Paint paintYellow = new Paint();

	private int width = 0;
	private int height = 0;
	/**
	 * Copy of the caller's segments; when it is null or empty, no bar is drawn.
	 */
	private ArrayList<FlowData> flowData = null;
	private double flowLength = -1;

	private boolean verticalOrientation = false;
	/**
	 * A value above zero replaces flowLength as the drawn length.
	 */
	private double flowLengthLimit = -1;

	private static final String VERTICAL = "1";

	public FlowBarView(Context context)
	{
		super(context);
	}

	/**
	 * Reads the raw android:orientation value first and falls back to the styled attribute only
	 * when that value is absent; any value other than "1" keeps the bar horizontal. The
	 * three-argument constructor reads neither, so views built through it stay horizontal.
	 */
	public FlowBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		String orientation = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation");
		if (orientation != null)
		{
			if (orientation.equals(VERTICAL))
			{
				verticalOrientation = true;
			}
		}

		if (orientation == null)
		{
			// application file styles define the orientation over a resource file

			// Read other attributes for this class (custom orientation)
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowBarView);
			orientation = a.getString(R.styleable.FlowBarView_android_orientation);

			if (orientation != null)
			{
				if (orientation.equals(VERTICAL))
				{
					verticalOrientation = true;
				}
			}
		}
	}

	public FlowBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The stroke width is the bar's thickness, height for a horizontal bar and width for a
	 * vertical one, so each line fills the view across.
	 */
	private void init()
	{
		int value = height;
		if (verticalOrientation)
			value = width;

		paintRed.setARGB(255, 0xEC, 0x1E, 0x22);
		paintRed.setStrokeWidth(value);

		paintGreen.setARGB(255, 0, 0xA5, 0x4F);
		paintGreen.setStrokeWidth(value);

		paintYellow.setARGB(255, 0xF8, 0x93, 0x1D);
		paintYellow.setStrokeWidth(value);

	}

	/**
	 * The list is copied, so later changes to the caller's list do not affect drawing.
	 */
	public void setFlowData(final List<FlowData> data, double routeLength, double limit)
	{
		Log.i("FlowBarView", "setFlowData length " + routeLength + " limit " + limit);
		flowLengthLimit = limit;
		if (data != null)
		{
			flowData = new ArrayList<FlowData>(data);
		}
		else
		{
			flowData = null;
		}
		flowLength = routeLength;
		invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		init();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (flowData == null)
		{
			super.onDraw(canvas);
		}
		else
		{
			if (flowData.size() == 0)
			{
				super.onDraw(canvas);
				return;
			}

			// x is the running start of the current segment in route units, because each segment's
			// posOnRoute is added as a length.
			float x = 0;
			Paint p = new Paint();
			float factor;

			float maxLen;

			if (flowLengthLimit > 0)
				maxLen = (float) flowLengthLimit;
			else
				maxLen = (float) flowLength;

			// Example: a width of 200 px and a maxLen of 1000 give a factor of 0.2. Segments of
			// 300 and 900 then draw from 0 to 60 px and from 60 to 200 px, with the second clipped
			// at 1000, after which the loop stops.
			factor = width / maxLen;
			if (verticalOrientation)
			{
				factor = height / maxLen;
			}
			for (FlowData f : flowData)
			{
				if (x > maxLen)
				{
					break;
				}

				// A color other than the three known ones keeps the previous paint; on the first
				// segment, that is a default Paint.
				if (f.color == FlowDataType.GREEN)
				{
					p = paintGreen;
				}
				else if (f.color == FlowDataType.RED)
				{
					p = paintRed;
				}
				else if (f.color == FlowDataType.YELLOW)
				{
					p = paintYellow;
				}

				float endpos = (float) (x + f.posOnRoute);

				if (endpos > maxLen)
					endpos = maxLen;

				if (!verticalOrientation)
				{
					canvas.drawLine(x * factor, height / 2f, endpos * factor, height / 2f, p);
				}
				else
				{
					// Vertical bars grow upward, because route position 0 maps to maxLen * factor,
					// which equals the height, at the bottom edge.
					canvas.drawLine(width / 2f, (maxLen - x) * factor, width / 2f, (maxLen - endpos) * factor, p);
				}
				if (endpos >= maxLen)
				{
					break;
				}
				x += f.posOnRoute;
			}
		}
	}

}
