/*
 * Shows a list of menu items, each with optional text, icon, background and radio state, inside an
 * AlertDialog, and reports which item was picked. Callers add items through the addItem overloads
 * into an IconMenuAdapter, then call createMenu, which builds the dialog through
 * AlertDialogBuilderFactory and returns it for the caller to show. Picking a row passes that
 * item's actionTag to the registered listener and then dismisses the dialog; cancelling dismisses
 * it and calls the listener's onCancel. Text and icon resource ids are resolved when each item is
 * added, using the parent activity's Resources unless another Resources is passed. After uninit,
 * menuAdapter is null, so addItem, setDivider and createMenu must not be called again.
 */
package de.velravik.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.velravik.maptripapplib.R;

import java.util.ArrayList;

/**
 * Context menu shown as a dialog listing items with optional icons.
 *
 */
public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private IconMenuAdapter menuAdapter = null;
	private Activity parentActivity = null;
	private Resources resources;
	private IconContextMenuOnClickListener clickHandler = null;
	/**
	 * Holds the dialog built by the latest createMenu call; both the row click handler and cleanup
	 * dismiss through it, so createMenu must run before either can fire.
	 */
	private Dialog dlg;
	
	public IconContextMenu(Activity parent, int viewResId, int id) {
		init(parent, viewResId);
	}

	private void init(Activity parent, int viewResId) {
		parentActivity = parent;
		resources = parent.getResources();
		// The adapter inflates rows with the application context, while the dialog itself is built
		// from the activity.
		menuAdapter = new IconMenuAdapter(parentActivity.getApplicationContext(), viewResId);
	}
	
	public void uninit() {
		parentActivity = null;
		menuAdapter.clear();
		menuAdapter = null;
	}
	
	public void setDivider(Drawable divider, int dividerHeight) {
		menuAdapter.setDivider(divider, dividerHeight);
	}
	
	/**
	 * Delegates with the activity's Resources; the title is used as given and the item gets no
	 * background resource.
	 */
	public void addItem(CharSequence title, int imageResourceId, int actionTag) {
		addItem(resources, title, imageResourceId, actionTag);
	}

	public void addItem(CharSequence title, int imageResourceId, int actionTag, boolean selected) {
		menuAdapter.addItem(new IconContextMenuItem(resources, title, imageResourceId, actionTag, selected));
	}
	
	/**
	 * Passing -1 as the image id means no icon, so getView hides the row's image view.
	 */
	public void addItem(CharSequence title, int actionTag, boolean selected) {
		menuAdapter.addItem(new IconContextMenuItem(resources, title, -1, actionTag, selected));
	}
	
	public void addItem(int textResourceId, int actionTag, boolean selected) {
		menuAdapter.addItem(new IconContextMenuItem(resources, textResourceId, -1, actionTag, selected));
	}
	
	public void addItem(int textResourceId, int imageResourceId, int actionTag) {
		addItem(resources, textResourceId, imageResourceId, actionTag);
	}
	
	public void addItem(Resources res, CharSequence title, int imageResourceId, int actionTag) {
		menuAdapter.addItem(new IconContextMenuItem(res, title, imageResourceId, actionTag));
	}
	
	public void addItem(Resources res, int textResourceId, int imageResourceId, int actionTag) {
		menuAdapter.addItem(new IconContextMenuItem(res, textResourceId, imageResourceId, actionTag));
	}

	public void addItem(Resources res, int textResourceId, int imageResourceId, int backgroundColor, int actionTag) {
		menuAdapter.addItem(new IconContextMenuItem(res, textResourceId, imageResourceId, backgroundColor, actionTag));
	}

	public void addItem(Resources res, int textResourceId, int imageResourceId, int actionTag, boolean selected) {
		menuAdapter.addItem(new IconContextMenuItem(res, textResourceId, imageResourceId, actionTag, selected));
	}
	
	public void addItem(Resources res, int textResourceId, int imageResourceId, int backgroundColor, int actionTag, boolean selected) {
		menuAdapter.addItem(new IconContextMenuItem(res, textResourceId, imageResourceId, backgroundColor, actionTag, selected));
	}
	
	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}
	
	/**
	 * Sets the title only when one is given; the returned dialog is not shown here.
	 */
	public Dialog createMenu(String menuItitle) {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(parentActivity);
		
		if(menuItitle != null)
			builder.setTitle(menuItitle);
		
		
		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				// The position i picks the item, but the listener receives its actionTag, not the
				// position; for example, with items added with tags 10 and 20, picking the second
				// row calls onClick(20).
				IconContextMenuItem item = (IconContextMenuItem) menuAdapter.getItem(i);
				if (clickHandler != null) 
					clickHandler.onClick(item.actionTag);
				
				// Any exception thrown while dismissing is swallowed, so a failed dismiss does not
				// reach the caller after the listener has already run.
				try
				{
					dlg.dismiss();
				}
				catch (Exception e){}
			}
		});
		
		// Cancelling routes to onCancel, which dismisses the dialog first and then notifies the
		// listener.
		builder.setOnCancelListener(this);
		Dialog dialog = AlertDialogBuilderFactory.createDialog(builder);
		dlg = dialog;
		return dialog;
	}
	
	public void onCancel(DialogInterface dialog) {
		cleanup();
		if (clickHandler != null) 
			clickHandler.onCancel();
	}
	
	public void onDismiss(DialogInterface dialog) {
	}
	
	private void cleanup() {
		try
		{
			dlg.dismiss();
		}
		catch (Exception e){}
	}
	
	public interface IconContextMenuOnClickListener {
		public void onClick(int menuId);
		public void onCancel();
	}
	
	/**
	 * Uses -1 as the marker for a missing text, image or background resource, and null for a
	 * missing title or drawable.
	 */
	protected class IconContextMenuItem {
		public CharSequence text;
		public Drawable image = null;
		public int actionTag;
		public int backgroundResource = -1;
		public boolean selected = false;

		public IconContextMenuItem(Resources res, int textResourceId, int imageResourceId, int backgroundResource, int actionTag) {
			init(res, textResourceId, imageResourceId, backgroundResource, actionTag, false);
		}
		
		public IconContextMenuItem(Resources res, int textResourceId, int imageResourceId, int actionTag) {
			init(res, textResourceId, imageResourceId, actionTag, false);
		}

		public IconContextMenuItem(Resources res, int textResourceId, int imageResourceId, int backgroundResource, int actionTag, boolean selected) {
			init(res, textResourceId, imageResourceId, backgroundResource, actionTag, selected);
		}

		public IconContextMenuItem(Resources res, int textResourceId, int imageResourceId, int actionTag, boolean selected) {
			init(res, textResourceId, imageResourceId, actionTag, selected);
		}

		public IconContextMenuItem(Resources res, CharSequence title, int imageResourceId, int actionTag) {
			init(res, title, imageResourceId, -1, actionTag, false);
		}

		public IconContextMenuItem(Resources res, CharSequence title, int imageResourceId, int actionTag, boolean selected) {
			init(res, title, imageResourceId, -1, actionTag, selected);
		}
		
		/**
		 * A text id of -1 leaves the title null, so getView does not touch the row's text view;
		 * the background is set to -1, meaning none.
		 */
		private void init(Resources res, int textResourceId, int imageResourceId, int actionTag, boolean selected) {
			String title = null;
			if (textResourceId != -1) {
				title = res.getString(textResourceId);
			}
			init(res, title, imageResourceId, -1, actionTag, selected);
		}

		private void init(Resources res, int textResourceId, int imageResourceId, int backgroundResource, int actionTag, boolean selected) {
			String title = null;
			if (textResourceId != -1) {
				title = res.getString(textResourceId);
			}
			init(res, title, imageResourceId, backgroundResource, actionTag, selected);
		}

		/**
		 * Loads the icon drawable right away, so every later getView reuses the same Drawable
		 * instead of reading the resource again.
		 */
		private void init(Resources res, CharSequence title, int imageResourceId, int backgroundResource, int actionTag, boolean selected) {
			this.text = title;
			if (imageResourceId != -1) {
				this.image = res.getDrawable(imageResourceId);
			} else {
				this.image = null;
			}
			this.selected = selected;
			this.actionTag = actionTag;
			this.backgroundResource = backgroundResource;
		}
	}
	
	protected class IconMenuAdapter extends BaseAdapter {

		private Context context = null;
		private int viewResId = -1;
		private int dividerHeight;
	    private Drawable divider = null;

		
		private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();

		public IconMenuAdapter(Context context, int viewResId) {
			this.context = context;
			this.viewResId = viewResId;
		}

		/**
		 * Empties only the item list; the divider settings and the layout id stay as they are.
		 */
		public void clear() {
			if (mItems != null) {
				mItems.clear();
			}
		}
		
		public void setDivider(Drawable divider, int dividerHeight) {
			this.divider = divider;
			this.dividerHeight = dividerHeight;
		}
		
		public void addItem(IconContextMenuItem menuItem) {
			mItems.add(menuItem);
		}
		
		public int getCount() {
			return mItems.size();
		}
		
		public Object getItem(int position) {
			return mItems.get(position);
		}
		
		/**
		 * Returns the actionTag as the row id, so the id matches the value that the click handler
		 * reports.
		 */
		public long getItemId(int position) {
			IconContextMenuItem item = (IconContextMenuItem) getItem(position);
			return item.actionTag;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The divider is applied to the parent on every getView call, which casts the parent
			// to ListView, so this adapter only works inside a ListView.
			if (divider != null) {
				ListView lView = (ListView)parent;
				lView.setDivider(divider);
				lView.setDividerHeight(dividerHeight);
			}
			
			IconContextMenuItem item = (IconContextMenuItem) getItem(position);
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A view handed back for reuse is kept, and only a null convertView is inflated from
			// viewResId.
			if (convertView == null) {
				convertView = inflater.inflate(viewResId, null);
			}
			
			if (item.backgroundResource != -1) {
				convertView.setBackgroundResource(item.backgroundResource);
			}
			
			if (item.text != null) {
				// The row layout must contain cm_text whenever an item has text, because the
				// result is used without a null check.
				TextView text = (TextView)convertView.findViewById(R.id.cm_text);
				text.setText(item.text);
			}
			
			// cm_image is optional in the row layout; when an item has no drawable, the image view
			// is set to GONE so it takes no space.
			ImageView image = (ImageView)convertView.findViewById(R.id.cm_image);
			if (image != null) {
				if (item.image != null) {
					image.setImageDrawable(item.image);
				}
				else {
					image.setVisibility(View.GONE);
				}
			}
			
			// cm_radio is optional too; when present, it shows the item's selected flag.
			RadioButton radio = (RadioButton)convertView.findViewById(R.id.cm_radio);
			if (radio != null) {
				radio.setChecked(item.selected);
			}
				
			// Tags the row with its item so that code holding the row view can get back the item
			// it shows.
			convertView.setTag(item);
			return convertView;
		}
	}
}
