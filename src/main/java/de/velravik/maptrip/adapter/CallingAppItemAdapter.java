package de.velravik.maptrip.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.maptrip.callingapp.CallingApp;
import de.velravik.maptripapplib.R;

import java.util.List;

/**
 * Adapter for the objects of CallingApp class View.
 *
 */
public class CallingAppItemAdapter extends BaseAdapter {

	/** Static constant. */
	public static final String ProductsActivity = "ProductsActivity";
	/** Static constant. */
	public static final String ProductsActivityAmazon = "ProductsActivityAmazon";
	
	/** current Activity. */
	private final Activity context;
	/** current PackageManager. */
	final PackageManager packageManager;
	/** List of CallingApps. */
	private List<CallingApp> callingAppList;	
	
	/**
	 * Constructor.
	 * @param activity Activity.
	 * @param callingAppArrayList List of CallingApps.
	 */
	public CallingAppItemAdapter(final Activity activity, final List<CallingApp> callingAppArrayList) {
		context = activity;
		packageManager = context.getPackageManager();
		callingAppList = callingAppArrayList;
	}
	

	/**
	 * Removes all CallingApp objects from the list.
	 */
	public void clearList() {
		callingAppList.clear();
	}
	
	/**
	 * ViewHolder. Android Performance.
	 */
	static class ViewHolder {
		/** TextView. */  
		public TextView textView;
		/** ImageView. */  
		public ImageView imageView;
	}

	/**
	 * Returns the view from the list.
	 * @return the view
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		ViewHolder viewHolder;
		if (rowView == null) {
			final LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.callingapp_listitem_view, null, true);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) rowView.findViewById(R.id.TVProductName);
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.IVProductIcon);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		// fill data
		final CallingApp appDescription = callingAppList.get(position);
		String appDescriptionText = null;
		final String navToText = context.getResources().getString(R.string.callingapp_navigation_at_no_charge);
		final String installText = context.getResources().getString(R.string.callingapp_install_at_no_charge);
		
		Drawable imageIcon;
		// The products entry is recognized by a marker package name and gets the in-app purchase
		// icon instead of an app icon.
		if (appDescription.getPackageName().compareTo(ProductsActivity) == 0) {
			appDescriptionText = appDescription.getName();
			imageIcon = context.getResources().getDrawable(R.drawable.ic_menu_in_app_purchase);
		} else {			
			// Installed apps show the navigate text first; apps not installed show the install
			// hint after the name.
			if (appDescription.isInstalled()){
				appDescriptionText = navToText + "\n"+appDescription.getName();
			} else if (!appDescription.isInstalled()) {
				appDescriptionText = appDescription.getName() + "\n"+installText;
			}
			
			imageIcon = appDescription.getImageDrawable(CallingApp.CallingAppImageType.ICON);
		}
		viewHolder.textView.setText(appDescriptionText);
		viewHolder.imageView.setImageDrawable(imageIcon);

		return rowView;
	}

	/**
	 * Returns the Count of the items.
	 * @return count Count of the items.
	 */
	public int getCount() {		
		return callingAppList.size();
	}

	/**
	 * Returns the item by Position.
	 * @param position int.
	 * @return item CallingApp object.
	 */
	public CallingApp getItem(final int position) {		
		return callingAppList.get(position);
	}

	/**
	 * Returns the item id by Position.
	 * @param position int.
	 * @return id Item id.
	 */
	public long getItemId(final int position) {
		// The position serves as the id, so ids change when the list is reordered.
		return position;
	}
}
