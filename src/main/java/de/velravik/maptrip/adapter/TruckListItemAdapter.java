/*
 * Backs a list of truck profiles taken from TruckProfileMgr, with one row per profile showing its
 * visible name, a selected or unselected marker and, depending on the edit mode, an edit or delete
 * icon. update() replaces the held list and setEditMode() toggles the mode, and both then call
 * notifyDataSetChanged(). getView() reads the list and the mode afresh each time a row is bound,
 * so those changes reach the screen on the next rebind.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.truckprofiles.TruckProfile;
import de.velravik.settings.truckprofiles.TruckProfileMgr;

import java.util.ArrayList;
import java.util.List;

public class TruckListItemAdapter extends BaseAdapter {
	
	protected Context context = null;
	protected LayoutInflater inflater = null;
	protected List<TruckProfile> itemList = null;
	
	/**
	 * Null shows no icons. EDIT shows an edit icon on every row, and DELETE shows a delete icon
	 * only on profiles whose isEditable() is true.
	 */
	private EditMode editMode = null;
	
	/**
	 * Passed to ResourceManager together with the row position to pick a row background; it stays
	 * -1 until setBackgroundId() is called.
	 */
	private int backgroundId = -1;

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		public TextView tvName = null;
		public ImageView ivEdit = null;
		public View editContainer = null;
		public ImageView ivSelected = null;
	}
	
	public enum EditMode {
		EDIT, DELETE
	}
	
	public TruckListItemAdapter(Context _context) {
		context = _context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = new ArrayList<TruckProfile>();
		// Loads the profiles right away so the first layout pass already has rows.
		update();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public TruckProfile getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow the position, not the profile, so an id names a different profile once
		// update() changes the order.
		return position;
	}
	
	public void setBackgroundId(int id) { backgroundId = id; }

	public void update() {
		// Replaces the held list with whatever getProfiles() returns, then asks the list view to
		// rebind every visible row.
		itemList = TruckProfileMgr.Instance().getProfiles();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.truckprofile_mgr_item_view, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.ivEdit = (ImageView) convertView.findViewById(R.id.iv_edit);
			holder.ivSelected = (ImageView) convertView.findViewById(R.id.selected_image);
			holder.editContainer = convertView.findViewById(R.id.edit_image_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A result of -1 leaves the row background as inflated; any other value is applied to the
		// text area of this row.
		int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
		if (res != -1) {
		  convertView.findViewById(R.id.layout_item_text).setBackgroundResource((res));
		}
		
		// Every branch sets the container visibility explicitly because a recycled row may still
		// show the icon from the profile it held before.
		if (editMode != null) {
			if (editMode == EditMode.EDIT) {
				holder.ivEdit.setImageResource(R.drawable.ic_list_item_edit);
				holder.editContainer.setVisibility(View.VISIBLE);
			} else {
				if(editMode == EditMode.DELETE && itemList.get(position).isEditable()) {
					holder.ivEdit.setImageResource(R.drawable.ic_list_item_delete);
					holder.editContainer.setVisibility(View.VISIBLE);
				} else {
					holder.editContainer.setVisibility(View.GONE);
				}
			}
		} else {
			holder.editContainer.setVisibility(View.GONE);
		}
		
		TruckProfile tp = itemList.get(position);
		holder.tvName.setText(tp.getVisibleName(context));
		if (tp.isSelected) {
			holder.ivSelected.setImageResource(R.drawable.ic_selected);
		} else {
			holder.ivSelected.setImageResource(R.drawable.ic_unselected);
		}

		return convertView;
	}
	
	public EditMode getEditMode() {return editMode;}
	/**
	 * Acts as a toggle. setEditMode(EDIT) while already in EDIT clears the mode to null, while
	 * setEditMode(DELETE) from EDIT switches straight to DELETE.
	 */
	public void setEditMode(EditMode em) {
		if (em == editMode) {
			editMode = null;
		} else {
			editMode = em;
		}
		notifyDataSetChanged();
	}
}
