package de.velravik.maptrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velravik.android.maptripapi.LiveServicesCriteria;
import de.velravik.android.maptripapi.LiveServicesCriteriaOption;
import de.velravik.maptripapplib.R;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the ListView with the criterial (criterion name + selected
 * criterion value). E.g ("UnitClass" "4 starts+").
 */
public class CriteriaListAdapter extends BaseAdapter {

	/**
	 * Context.
	 */
	private Context context = null;

	/**
	 * Layout inflater.
	 */
	private LayoutInflater inflater = null;

	/**
	 * List of the Criteria to be shown in the ListView.
	 */
	private List<LiveServicesCriteria> itemList = null;

	/**
	 * Constructor of CriteriaListAdapter.
	 * 
	 * @param _context
	 *            - Application's context.
	 */
	public CriteriaListAdapter(final Context _context) {
		super();

		context = _context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = new ArrayList<LiveServicesCriteria>();

	}

	/**
	 * Returns the count of the elements to be shown in the ListView.
	 * 
	 * @see android.widget.BaseAdapter#getCount()
	 */
	public int getCount() {
		return itemList.size();
	}

	/**
	 * Returns the LiveServicesCriteria for a given position.
	 * 
	 * @param position
	 *            int.
	 * @return Item at given position.
	 * @see android.widget.BaseAdapter#getItem(int)
	 */
	public LiveServicesCriteria getItem(final int position) {
		return itemList.get(position);
	}

	/**
	 * Returns the Id of an item on a given position.
	 * 
	 * @param position
	 *            int.
	 * @return ID of the item on the given position.
	 * @see android.widget.BaseAdapter#getItemId(int)
	 */
	public long getItemId(final int position) {
		return 0;
	}

	/**
	 * Sets the list.
	 * @param criteriaList List to show.
	 */
	public void setItemList(final List<LiveServicesCriteria> criteriaList) {

		// A null list empties the current list in place; otherwise the caller's list is kept by
		// reference, and later clear calls empty the caller's list as well.
		if (criteriaList == null) {
			itemList.clear();
		} else {
			itemList = criteriaList;
		}

	}

	/**
	 * Cleanup.
	 */
	public void clear() {
		itemList.clear();
	}

	/**
	 * Internal ViewHolder.
	 */
	static class ViewHolder {

		/**
		 * Criteria type (e.g "UnitClass").
		 */
		TextView tvCriteriaType;

		/**
		 * Criteria option (e.g "4 stars+").
		 */
		TextView tvCriteriaOption;
	}

	/**
	 * Returns a View which shows LiveServicesCriteria items at the given
	 * position.
	 * 
	 * @param position
	 *            int.
	 * @param convertView
	 *            View.
	 * @param parent
	 *            ViewGroup.
	 * @return View at the given position.
	 * @see android.widget.BaseAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		Log.d("CriterListAdapter", "getView position :" + position);

		if (convertView == null) {
			// Here we build our own view if not already created.
			convertView = inflater.inflate(R.layout.criteria_item_view, null);

			holder = new ViewHolder();

			holder.tvCriteriaType = (TextView) convertView.findViewById(R.id.TVCriteriaType);
			holder.tvCriteriaOption = (TextView) convertView.findViewById(R.id.TVCriteriaOption);

			// Now we store our holder as a tag inside our view.
			// When a view is reused we retrieve the holder and
			// save some time while updating the view.
			convertView.setTag(holder);
		}

		else {
			holder = (ViewHolder) convertView.getTag();
		}

		final LiveServicesCriteria criteria = itemList.get(position);

		final String criteriaName = criteria.getName();
		String optval = "";

		final LiveServicesCriteriaOption selOption = criteria.getSelectedOption();

		// With no selected option the text stays empty and falls through to the localized "all"
		// label below.
		if (selOption != null) {
			optval = selOption.getValue();
		}
		// An empty option value also shows "all", so an empty string and no selection look the
		// same in the list.
		if (optval.length() > 0) {
			optval = selOption.getValue();
		} else {
			optval = context.getString(R.string.all);
		}

		Log.d("CriterListAdapter", "critname -> " + criteria.getName());
		Log.d("CriterListAdapter", "selOption -> " + selOption);
		Log.d("CriterListAdapter", "optval -> " + optval);
		if (selOption != null) {
			Log.d("CriterListAdapter", "identifier -> " + selOption.getIdentifier());
		}

		holder.tvCriteriaType.setText(criteriaName);
		holder.tvCriteriaOption.setText(optval);

		return convertView;
	}
}
