package de.velravik.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.velravik.android.api.extension.LaneInfoHelper;
import de.velravik.config.BuildConfig;
import de.velravik.maptripapplib.R;

import java.util.List;

/**
 * Class representing the main functional part for creation of Bitmap images to display Lane information.
 * Main attributes are the predefined icons and the bitmaps needed to create the entire image.
 * With the call to {@link #getLaneInfoBitmap} a picture depicting the lane information will be returned.
 */
public class LaneInfoBitmap
{
    private int m_LaneInfoDividerWidth;
    private int m_LaneInfoArrowWidth;
    private int m_LaneInfoHeight;
    private Context mContext;
    private boolean useAlternativeIcons = false;
    private MultiBitmap multiBitmap = null;

    /**
     * Create lane info bitmap object creating an instance that serve to
     * convert lane information {@link LaneInfoHelper.LaneObject} to bitmap images.
     *
     * @param context application context
     */
    public LaneInfoBitmap(Context context)
    {
        this.mContext = context;

        // With a null context the sizes stay 0 and resources cannot be looked up later.
        if (mContext != null)
        {
            Resources res = this.mContext.getResources();
            // Sizes come from the divider and the arrow icon; all lane images are assumed to share
            // this height.
            Bitmap bmLine = BitmapFactory.decodeResource(res, R.drawable.ic_laneinfo_line1);
            Bitmap bmAr = BitmapFactory.decodeResource(res, R.drawable.ic_laneinfo_ar_0);
            m_LaneInfoDividerWidth = bmLine.getWidth();
            m_LaneInfoArrowWidth = bmAr.getWidth();
            m_LaneInfoHeight = bmLine.getHeight();
            bmLine.recycle();
            bmAr.recycle();
        }
    }

    /**
     * Set flag whether to use the alternative ("_alt") lane icons.
     * @param alternative true use alternative icons, False otherwise
     */
    public void setAlternativeIcons(boolean alternative) {
        useAlternativeIcons = alternative;
    }

    /**
     * Builds a drawable name such as ic_laneinfo_ar_3 or ic_laneinfo_line2_alt and resolves it by
     * name; an unknown name gives resource id 0.
     */
    private int getLaneInfoResource(LaneInfoHelper.LaneObjectEnum o, int typ, boolean highlighted, boolean background)
    {
        StringBuffer name = new StringBuffer("ic_laneinfo_");
        if (o == LaneInfoHelper.LaneObjectEnum.ARROW)
        {
            // The background variant takes precedence over highlighting.
            if (background)
                name.append("ba_");
            else
            if (highlighted)
                name.append("ma_");
            else
                name.append("ar_");
        }
        else
            name.append("line");
        name.append(typ);

        if (useAlternativeIcons)
            name.append("_alt");

        return this.mContext.getResources().getIdentifier(name.toString(), "drawable", this.mContext.getPackageName());
    }

    /**
     * Create Bitmap object having the lane information drawn into it. The object is separated into small images containing
     * the resources needed to get status highlighted or not.
     *
     * @param list list containing the lane information
     * @return Bitmap image having the lane information drawn into it
     */
    public Bitmap getLaneInfoBitmap(List<LaneInfoHelper.LaneObject> list)
    {
        Bitmap bitmap = null;

        if (list == null)
            return null;

        if (list.size() == 0)
            return null;

        Resources res = this.mContext.getResources();

        int w = 0;
        int i = 0;

        // Widths per lane object, reused to advance the drawing position in the second loop.
        int[] laneObjectDimension = new int[list.size()];

        for (LaneInfoHelper.LaneObject lane : list)
        {
            if (lane.getObject() == LaneInfoHelper.LaneObjectEnum.ARROW)
            {
                w += m_LaneInfoArrowWidth;
                laneObjectDimension[i++] = m_LaneInfoArrowWidth;
            }
            else
            {
                w += m_LaneInfoDividerWidth;
                laneObjectDimension[i++] = m_LaneInfoDividerWidth;
            }
        }

        try
        {
            Bitmap bBack = BitmapFactory.decodeResource(res,
                    useAlternativeIcons ? R.drawable.ic_laneinfo_background_alt : R.drawable.ic_laneinfo_background);

            Bitmap.Config config = bBack.getConfig();

            if (config == null)
                config = Bitmap.Config.ARGB_8888;

            multiBitmap = new MultiBitmap(w, m_LaneInfoHeight, config);


            // Dividers get the left strip of the background, cropped to divider width.
            Bitmap bBackDivider = Bitmap.createBitmap(bBack, 0, 0, m_LaneInfoDividerWidth, bBack.getHeight());

            int pos = 0;
            i = 0;

            for (LaneInfoHelper.LaneObject lane : list)
            {
                int resid;
                int count = lane.getType().length;

                if (lane.getObject() == LaneInfoHelper.LaneObjectEnum.DIVIDER)
                    multiBitmap.add(bBackDivider, pos, 0);
                else
                    multiBitmap.add(bBack, pos, 0);

                // Layers are drawn in order: background shapes first, then normal arrows, then
                // highlighted ones on top so they are never covered.
                for (int k = 0; k < count; k++)
                {
                    resid = getLaneInfoResource(lane.getObject(), lane.getType(k), lane.isHighlighted(k), true);

                    multiBitmap.addResource(res, resid, pos, 0);
                }

                for (int k = 0; k < count; k++)
                {
                    if (!lane.isHighlighted(k))
                    {
                        resid = getLaneInfoResource(lane.getObject(), lane.getType(k), lane.isHighlighted(k), false);
                        multiBitmap.addResource(res, resid, pos, 0);
                    }
                }

                for (int k = 0; k < count; k++)
                {
                    if (lane.isHighlighted(k))
                    {
                        resid = getLaneInfoResource(lane.getObject(), lane.getType(k), lane.isHighlighted(k), false);
                        multiBitmap.addResource(res, resid, pos, 0);
                    }
                }

                // Each object is placed right after the previous one. E.g. arrow 40, divider 4,
                // arrow 40 are drawn at 0, 40 and 44 in an 84-wide bitmap.
                pos += laneObjectDimension[i++];
            }

            bitmap = multiBitmap.getBitmap();
        }
        catch (Exception e)
        {
            if (BuildConfig.isDebug())
            {
                e.printStackTrace();
            }
            // Any failure, including a missing resource, yields null instead of a partial image.
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Recycle the inner bitmap object
     * as soon as the bitmap image is no longer needed.
     */
    public void recycle()
    {
        // Recycles the bitmap last returned by getLaneInfoBitmap, so callers must stop using it
        // first.
        if (multiBitmap != null)
            multiBitmap.recycle();
    }
}
