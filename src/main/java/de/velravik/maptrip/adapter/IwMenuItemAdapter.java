/*
 * Builds grid or list cells for IwMenuItem entries, inflating a fresh layout on every getView
 * call. Each cell's container view is kept in existingViews so that setItemSize can later apply a
 * new fixed size and resize factors to cells already created. A cell may load its icon from a URL
 * and, if the layout has a view flipper, flip on tap. When the flipper shows an image, the tap
 * also opens a dialog with the full image. Optional scale-up animation and per-item backgrounds
 * are applied while binding.
 */
package de.velravik.maptrip.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import de.velravik.gui.AnimationFactory;
import de.velravik.gui.FontTextView;
import de.velravik.gui.iwImageView;
import de.velravik.maptripapplib.R;
import de.velravik.util.DownloadImageTask;
import de.velravik.util.Log;

import java.util.HashMap;
import java.util.List;

public class IwMenuItemAdapter extends BaseAdapter {

    private Context mContext;
    private List<IwMenuItem> itemList;
    /**
     * When true, every cell returned by getView scales up from zero.
     */
    private boolean doAnimation = false;
    private int resourceId;

    /**
     * Both size fields stay -1, meaning no fixed size, until setItemSize stores positive values.
     */
    private int itemWidth = -1;

    private int itemHeight = -1;

    /**
     * Keyed by container view; a container handed back as convertView is dropped, and the map is
     * cleared when the list is replaced.
     */
    private HashMap<View, IwMenuItem> existingViews = new HashMap<View, IwMenuItem>();

    /**
     * Leaves itemList null, so getCount returns 0 until setItemList is called.
     */
    public IwMenuItemAdapter(Context c, int resourceId) {
        mContext = c;
        this.resourceId = resourceId;
    }

    public IwMenuItemAdapter(Context c, List<IwMenuItem> list) {
        mContext = c;
        itemList = list;
        resourceId = R.layout.menu_item_view;
    }

    public IwMenuItemAdapter(Context c, List<IwMenuItem> list, int resourceId) {
        mContext = c;
        itemList = list;
        this.resourceId = resourceId;
        existingViews.clear();
    }

    public void enableAnimation(boolean enable) {
        doAnimation = enable;
    }

    public void setItemList(List<IwMenuItem> list) {
        itemList = list;
        existingViews.clear();
        notifyDataSetChanged();
    }

    /**
     * Sets the absolute item size in pixels and applies it to all views created so far.
     */
    public void setItemSize(int w, int h) {
        Log.i("IwMenuItemAdapter", "setItemSize width " + w + " height " + h);

        itemWidth = w;
        itemHeight = h;

        try {
            // Each tracked container gets a new LayoutParams of the stored size, then its icons
            // and texts are scaled by that item's own factors.
            for (final View entry : existingViews.keySet()) {
                final IwMenuItem iap = existingViews.get(entry);
                final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemWidth, itemHeight);
                entry.setLayoutParams(lp);

                iwImageView.resizeByFactor((ViewGroup) entry, iap.iconResizeFactor);
                FontTextView.resizeByFactor((ViewGroup) entry, iap.textResizeFactor);
            }
        } catch (final Exception e) {
        }
    }

    @Override
    public int getCount() {
        // Treats a null list as empty.
        return itemList == null ? 0 : itemList.size();
    }

    public IwMenuItem getItem(int position) {
        // Returns null for positions at or past the end.
        return position >= getCount() ? null : itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // inflates a new view for every call, convertView is not reused
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.i("IwMenuItemAdapter", "getView");
        final LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final IwMenuItem menuItem = getItem(position);
        final View v = inf.inflate(resourceId, null);

        // A freshly inflated view has no tag, so a new holder is built on every call and its views
        // are looked up again.
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder();

            holder.text = (TextView) v.findViewById(R.id.menu_text);
            holder.icon = (ImageView) v.findViewById(R.id.menu_image);
            holder.container = v.findViewById(R.id.menu_item);
            holder.viewFlipper = (ViewAnimator) v.findViewById(R.id.viewFlipper);
        }

        // A view handed back for reuse is discarded here, so its container no longer needs resizing.
        if (convertView != null) {
            existingViews.remove(convertView.findViewById(R.id.menu_item));
        }

        // Registers this cell so that a later setItemSize reaches it.
        existingViews.put(holder.container, menuItem);

        holder.icon.setImageResource(menuItem.getResIcon());

        if (holder.text != null) {
            // A string text takes precedence over the text resource id.
            if (menuItem.getStrText() != null) {
                holder.text.setText(menuItem.getStrText());
            } else {
                holder.text.setText(menuItem.getResText());
            }
        }

        // The background goes on the optional menu_item_background child when the layout has one,
        // and otherwise on the container.
        if (menuItem.getResBackgroundDrawable() != -1) {
            final View backgroundView = v.findViewById(R.id.menu_item_background);
            if (backgroundView != null) {
                backgroundView.setBackgroundResource(menuItem.getResBackgroundDrawable());
            } else {
                holder.container.setBackgroundResource(menuItem.getResBackgroundDrawable());
            }
        }

        // Sizing is applied only when both dimensions are positive, so the -1 defaults leave the
        // layout's own size.
        if (itemWidth > 0 && itemHeight > 0) {
            final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemWidth, itemHeight);
            holder.container.setLayoutParams(lp);

            iwImageView.resizeByFactor((ViewGroup) holder.container, menuItem.iconResizeFactor);
            FontTextView.resizeByFactor((ViewGroup) holder.container, menuItem.textResizeFactor);
        }

        if (doAnimation) {
            doScaleUpAnimation(v);
        }

        // The icon is replaced by the downloaded bitmap, and the loading indicator, if present, is
        // hidden when the task finishes.
        if (menuItem.getUrl() != null) {
            final View progressLoading = v.findViewById(R.id.loading);

            new DownloadImageTask(holder.icon, new DownloadImageTask.DownloadImageTaskListener() {

                @Override
                public void finished(Bitmap result) {
                    if (progressLoading != null) {
                        progressLoading.setVisibility(View.GONE);
                    }

                }
            }).execute(menuItem.getUrl());
        }

        if (holder.viewFlipper != null) {
            final ViewAnimator flipper = holder.viewFlipper;
            final String url = menuItem.getUrl();
            holder.viewFlipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens only when the flipper currently shows an image, but the
                    // flip below runs on every tap.
                    if (flipper.getCurrentView() instanceof ImageView) {
                        final Dialog d = new Dialog(mContext, R.style.AppTheme_NoTitleBar);
                        d.setContentView(R.layout.image_dialog);

                        final ImageView image = (ImageView) d.findViewById(R.id.image);
                        new DownloadImageTask(image, null).execute(url);

                        // Tapping the enlarged image closes the dialog.
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });

                        try {
                            d.show();
                        } catch (final Exception e) {
                        }
                    }

                    AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
                }
            });
        }

        // The final tag is the IwMenuItem itself, not the ViewHolder.
        v.setTag(menuItem);
        return v;
    }

    /**
     * Scales the cell from 0 to 1 on both axes together over 1000 ms, pivoting on the top-left
     * corner. ObjectAnimator needs API 11 (Honeycomb), so older devices get no animation.
     */
    private void doScaleUpAnimation(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setPivotX(0.0f);
            v.setPivotY(0.0f);

            final ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", 0.0f, 1.0f);
            animX.setDuration(1000);

            final ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", 0.0f, 1.0f);
            animY.setDuration(1000);

            final AnimatorSet bouncer = new AnimatorSet();
            bouncer.playTogether(animX, animY);
            bouncer.start();
        }
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
        View container;
        ViewAnimator viewFlipper;
    }

}
