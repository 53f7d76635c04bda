/*
 * Feeds a RecyclerView with leaderboard rows, each showing a player's avatar, name, value and
 * rank. The row whose name equals the username read from RankingServerHandler at construction is
 * drawn in orange on a light grey background. Ranks 1 to 3 get ordinal suffixes, white text and
 * their own badges, and every other rank uses a grey style. Each bind starts a DownloadImageTask
 * for the avatar. Its callback compares the row's name text before drawing, so a late download
 * does not land on a row reused for another player. Row clicks go to one static listener shared by
 * all instances.
 */
package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptrip.statistics.xml.RankingPosition;
import de.velravik.maptripapplib.R;
import de.velravik.util.DownloadImageTask;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RankingPositionAdapter extends RecyclerView.Adapter<RankingPositionAdapter.ViewHolder> {
    private List<RankingPosition> item_list;
    private String username;
    private Activity mContext;
    private Resources res;

    public RankingPositionAdapter(Activity c, List<RankingPosition> itemList) {
        this.mContext = c;
        if (itemList == null) {
            this.item_list = new ArrayList<>();
        } else {
            this.item_list = itemList;
        }
        // Read once, so a later change of user name is not seen by this adapter.
        username= RankingServerHandler.Instance().getUsername();
        this.res = mContext.getResources();
    }

    public void Clear() {
        item_list.clear();
        this.notifyUI();
    }

    private void notifyUI() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RankingPositionAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the given list itself and notifies at once, so call it on the UI thread.
     */
    public void setNewList(List<RankingPosition> itemList) {
        this.item_list = itemList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // setNewList may store null, which counts as an empty list here.
        return (item_list == null ? 0 : item_list.size());
    }

    public RankingPosition getItem(int position) {
        return (item_list.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ranking_position_item_view, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        RankingPosition pos = item_list.get(position);
        // pos.number must hold integer text; anything else throws NumberFormatException here.
        final int posNumber=Integer.parseInt(pos.number);
        // pos.name must not be null. An equal name marks the current user's own row.
        if (pos.name.equals(username)) {
            holder.itemView.setBackgroundColor(res.getColor(R.color.grey_ranking_bright));
            holder.name.setTextColor(res.getColor(R.color.orange));
            holder.value.setTextColor(res.getColor(R.color.orange));

            // The user's own row shows a divider only past rank 9: rank 12 turns it visible, rank
            // 4 does not.
            if(posNumber>9) {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.itemView.setBackgroundColor(res.getColor(R.color.white));
            holder.name.setTextColor(res.getColor(R.color.black));
            holder.value.setTextColor(res.getColor(R.color.black));
            holder.dividerView.setVisibility(View.GONE);
        }

        holder.name.setText(pos.name);

        // A zero value leaves the text view untouched; any other value is cast to int before
        // display.
        if(pos.value!=0) {
            holder.value.setText(Integer.toString((int) pos.value));
        }

        holder.position.setText(pos.number);

        // Every branch sets suffix visibility, colours and badge, so a reused holder keeps no
        // position styling from its previous row.
        switch (posNumber) {
            case 1:
                holder.positionND.setText("st");
                holder.positionND.setVisibility(View.VISIBLE);
                holder.positionND.setTextColor(res.getColor(R.color.white));
                holder.position.setTextColor(res.getColor(R.color.white));
                holder.positionView.setBackgroundResource(R.drawable.shape_ranking_pos_1);
                break;

            case 2:
                holder.positionND.setText("nd");
                holder.positionND.setVisibility(View.VISIBLE);
                holder.positionND.setTextColor(res.getColor(R.color.white));
                holder.position.setTextColor(res.getColor(R.color.white));
                holder.positionView.setBackgroundResource(R.drawable.shape_ranking_pos_2);
                break;

            case 3:
                holder.positionND.setText("rd");
                holder.positionND.setVisibility(View.VISIBLE);
                holder.positionND.setTextColor(res.getColor(R.color.white));
                holder.position.setTextColor(res.getColor(R.color.white));
                holder.positionView.setBackgroundResource(R.drawable.shape_ranking_pos_3);
                break;

            default:
                holder.positionND.setVisibility(View.GONE);
                holder.positionND.setTextColor(res.getColor(R.color.grey));
                holder.position.setTextColor(res.getColor(R.color.grey));
                holder.positionView.setBackgroundResource(R.drawable.shape_ranking_pos_other);
                break;
        }

        // Remember the name to check that the holder was not recycled meanwhile
        final String username = pos.name;

        // One download is started per bind, fetching the URL in pos.httpAvatar.
        new DownloadImageTask(new DownloadImageTask.DownloadImageTaskListener() {
            @Override
            public void finished(Bitmap bitmap) {
                try {
                    // The holder may have been bound to another player before the download ends,
                    // so only a row still showing this name gets the bitmap, passed through
                    // Util.generateCircleBitmap with white. Any exception while doing so is
                    // ignored, leaving the previous image in place.
                    if (holder.name.getText().toString().equals(username)) {
                        holder.avatar.setImageBitmap(Util.generateCircleBitmap(bitmap, 0, res.getColor(R.color.white)));
                    }
                } catch (Exception e) {
                }
            }
        }).execute(pos.httpAvatar);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hides the inherited itemView field; the constructor assigns it the same view.
         */
        public View itemView;
        public View dividerView;
        public View positionView;
        public TextView position;
        public TextView positionND;
        public TextView name;
        public TextView value;
        public ImageView avatar;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.itemView=itemView;
            dividerView=itemView.findViewById(R.id.position_divider);
            positionView=itemView.findViewById(R.id.position_view);
            position=(TextView) itemView.findViewById(R.id.position);
            positionND=(TextView) itemView.findViewById(R.id.position_nd);
            name=(TextView) itemView.findViewById(R.id.name);
            value=(TextView) itemView.findViewById(R.id.value);
            avatar=(ImageView) itemView.findViewById(R.id.avatar);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null) {
                        // getLayoutPosition gives the row's current place in the layout, so the
                        // listener gets the position as shown.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }
    }

    /**
     * Static, so setting a listener on any instance replaces it for every instance of this
     * adapter.
     */
    private static OnItemClickListener listener;

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener l){
        this.listener = l;
    }
}
