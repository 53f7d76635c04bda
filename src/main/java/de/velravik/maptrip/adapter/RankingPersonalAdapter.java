/*
 * Feeds a RecyclerView with a user's personal ranking entries, one row per board, showing the
 * board name, the user's value and the rank. A board id is turned into localized text through
 * RankingHelper when a resource exists for it, and is shown raw otherwise. Ranks 1 to 3 get an
 * ordinal suffix, white text and their own badge shape, while any other or unparsable rank uses
 * the shared grey style. Clear posts its refresh to the UI thread through the Activity, but
 * setNewList notifies directly, so it must run on the UI thread. Row clicks go to one static
 * listener shared by all instances.
 */
package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptrip.statistics.RankingHelper;
import de.velravik.maptrip.statistics.xml.RankingPersonalItem;
import de.velravik.maptripapplib.R;

import java.util.ArrayList;
import java.util.List;

public class RankingPersonalAdapter extends RecyclerView.Adapter<RankingPersonalAdapter.ViewHolder> {
    /**
     * Can become null through setNewList; getItemCount guards for that.
     */
    private List<RankingPersonalItem> item_list;
    private Activity mContext;
    private Resources res;

    /**
     * A null list is replaced by an empty one, so Clear and binding work from the start.
     */
    public RankingPersonalAdapter(Activity c, List<RankingPersonalItem> itemList) {
        this.mContext = c;
        if (itemList == null) {
            this.item_list = new ArrayList<>();
        } else {
            this.item_list = itemList;
        }
        this.res = mContext.getResources();
    }

    public void Clear() {
        item_list.clear();
        this.notifyUI();
    }

    /**
     * Posting through the Activity lets Clear be called from a background thread.
     */
    private void notifyUI() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RankingPersonalAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the given list itself, not a copy. It notifies at once, so call it on the UI thread.
     */
    public void setNewList(List<RankingPersonalItem> itemList) {
        this.item_list = itemList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (item_list == null ? 0 : item_list.size());
    }

    public RankingPersonalItem getItem(int position) {
        // No bounds check is made; position must be below getItemCount.
        return (item_list.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when rows shift.
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ranking_personal_item_view, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RankingPersonalItem item = item_list.get(position);

        if(item.boardId!=null) {
            int textRes = RankingHelper.getRankingTextResource(MaptripStatsType.getByString(item.boardId));
            // getRankingTextResource yields -1 when the board has no text resource, and then the
            // raw id is shown.
            if (textRes != -1) {
                holder.board.setText(textRes);
            } else {
                holder.board.setText(item.boardId);
            }
        }

        // A zero value leaves the text view untouched; any other value is cast to int before
        // display.
        if(item.value!=0) {
            holder.value.setText(Integer.toString((int) item.value));
        }

        if(item.position!=null) {
            holder.position.setText(item.position);
        }

        // A null or non-numeric position falls back to the style shared by all other ranks.
        int posNumber=0;
        try {
            posNumber=Integer.parseInt(item.position);
        } catch (NumberFormatException e) {
            posNumber=0;
        }
        // Every branch sets suffix visibility, colours and badge, so a reused holder keeps no
        // position styling from its previous row.
        switch (posNumber) {
            case 1:
                holder.positionND.setText("st");
                holder.positionND.setVisibility(View.VISIBLE);
                holder.positionView.setBackgroundResource(R.drawable.shape_ranking_pos_1);
                holder.positionND.setTextColor(res.getColor(R.color.white));
                holder.position.setTextColor(res.getColor(R.color.white));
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
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View positionView;
        public TextView position;
        public TextView positionND;
        public TextView board;
        public TextView value;

        public ViewHolder(final View itemView) {
            super(itemView);
            positionView=itemView.findViewById(R.id.position_view);
            position=(TextView) itemView.findViewById(R.id.position);
            positionND=(TextView) itemView.findViewById(R.id.position_nd);
            board=(TextView) itemView.findViewById(R.id.board);
            value=(TextView) itemView.findViewById(R.id.value);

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
