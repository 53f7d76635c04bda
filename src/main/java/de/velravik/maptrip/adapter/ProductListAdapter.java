/*
 * Binds NaviProduct items to reused ListView rows and fills in the title, description, expiry or
 * trial date, size or extra info, price and a screenshot gallery. Each row view is inflated once.
 * A ProductViewHolder stored as the view's tag caches its child views and the position last bound
 * to it, and the click listener reads that position to pass the right product to the
 * ItemDisplayDelegate. Purchased or disabled products are greyed out and normally disabled, but
 * time-limited products are re-enabled when they have expired or are in trial. In IAP debug
 * builds, a long press on a purchased row offers a refund through PlayStoreManager.
 */
package de.velravik.maptrip.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velravik.config.BuildConfig;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.GalleryScrollView;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/*
 * This adapter provides a ListView with product items.
 */
public class ProductListAdapter extends BaseAdapter {
	
	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Backing list. setItemList(List) may replace it with the caller's own list instance.
	 */
	private List<NaviProduct> itemList = null;
	private ItemDisplayDelegate itemDisplayDelegate = null;
	/**
	 * Layout inflated for every row. It is set once in the constructor.
	 */
	private int resourceId = 0;
	/**
	 * Background selector passed to ResourceManager together with the row position. It stays -1
	 * until setBackgroundId is called.
	 */
	private int backgroundId = -1;
	
	/**
	 * The delegate may be null, in which case rows are never made clickable.
	 */
	public ProductListAdapter(Context _context, ItemDisplayDelegate _itemDisplayDelegate) {
		super();
		context = _context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = new ArrayList<NaviProduct>();
		itemDisplayDelegate = _itemDisplayDelegate;
		resourceId = R.layout.product_list_item_view;
	}
	
	public void setBackgroundId(int id) {
		backgroundId = id;
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public NaviProduct getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductViewHolder holder;
		
		// Only freshly inflated views get a listener and a holder. A reused convertView already
		// carries both from its first inflation.
		if (convertView == null) {
			convertView = inflater.inflate(resourceId, null);
	
			if (itemDisplayDelegate != null) {
				convertView.setClickable(true);
				convertView.setFocusable(true);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The holder's productId is rewritten on each bind, so a reused view opens
						// the product it currently shows, not the one it was created for.
						ProductListAdapter.ProductViewHolder _viewHolder = (ProductListAdapter.ProductViewHolder)v.getTag();
						itemDisplayDelegate.displayItem(v, getItem(_viewHolder.productId));
					}
				});
			}
			
			
			holder = new ProductViewHolder();
			holder.tvProductName = (TextView)convertView.findViewById(R.id.TVProduct);
			holder.tvProductDescription = (TextView)convertView.findViewById(R.id.TVProductDescription);
			holder.tvProductTrial = (TextView)convertView.findViewById(R.id.TVProductTrial);
			holder.tvProductInfo = (TextView)convertView.findViewById(R.id.TVProductInfo);
			holder.tvProductPrice = (TextView)convertView.findViewById(R.id.TVProductPrice);
			holder.gallery = (GalleryScrollView)convertView.findViewById(R.id.gallery);
			convertView.setTag(holder);
		}
		else {
			holder = (ProductViewHolder)convertView.getTag();
		}
		
		int res = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position);
		// A result of -1 leaves the row background as the layout defines it.
		if (res != -1) {
			convertView.setBackgroundResource(res);
		}
		
		// Hide price, trial and info texts until they are filled below
		holder.tvProductPrice.setVisibility(View.GONE);
		holder.tvProductTrial.setVisibility(View.GONE);
		holder.tvProductInfo.setVisibility(View.GONE);
		
		NaviProduct _product = getItem(position);
		// Rows for bought or disabled products start out disabled; the expiry block below may
		// change this.
		convertView.setEnabled(!_product.isPurchased() && !_product.isDisabled());
		
		if (_product.isPurchased() || _product.isDisabled()) {
			convertView.findViewById(R.id.TVProductView).setBackgroundColor(Color.GRAY);
		}
		else {
			convertView.findViewById(R.id.TVProductView).setBackgroundColor(Color.WHITE);
		}

        // When the product is limited to a specific time frame, display the expiration date
        Date activeUntil = _product.getActiveUntil();
        if (activeUntil != null) {
        	
            if (_product.isInsideTrial()) {
            	holder.tvProductTrial.setText(context.getString(R.string.products_trial_ends) + " " + DateFormat.format("dd.MM.yyyy hh:mm:ss", activeUntil));
            }
            else {
            	holder.tvProductTrial.setText(context.getString(R.string.products_valid_until) + " " + DateFormat.format("dd.MM.yyyy hh:mm:ss", activeUntil));
            }
        	// The date line is visible only during trial or while the product is still active, so
        	// an expired product keeps the text but hides it.
        	holder.tvProductTrial.setVisibility(_product.isInsideTrial() || _product.isStillActive() ? View.VISIBLE : View.GONE);
            // This overrides the enabled state set above: a still-active product outside trial is
            // disabled, while an expired or trial product is enabled even if purchased or
            // disabled. Example: purchased, active until next month and not in trial gives !true
            // || false, so the row is disabled.
            convertView.setEnabled(!_product.isStillActive() || _product.isInsideTrial());
        }
        
        if (_product.getAdditionalInfo().length() > 0) {
        	holder.tvProductInfo.setText(_product.getAdditionalInfo());
        	holder.tvProductInfo.setVisibility(View.VISIBLE);
        }
        
        // The size text replaces any additional info set just above. With a 120 MB download and
        // 300 MB of storage, the installation string is formatted with 420.
        if (_product.getDownloadSizeInMB() > 0) {
        	String dlText = String.format("%s %d MB\n\n", context.getResources().getString(R.string.products_download_size), _product.getDownloadSizeInMB());
        	dlText += String.format(context.getResources().getString(R.string.products_installation_size), _product.getDownloadSizeInMB() + _product.getStorageSizeInMB());
        	holder.tvProductInfo.setText(dlText);
        	holder.tvProductInfo.setVisibility(View.VISIBLE);
        }
        
		// If data has already been bought (and is no subscription), don't show the price
        if ((!_product.isPurchased() && !_product.isDisabled()) || _product.isSubscription()) {
        	
        	// Without a price, the price view stays hidden from the reset at the top.
        	if (_product.getPrice() != null) {
	            String price = _product.getPrice();
	            if (_product.getPriceUnit() != null) {
	            	// A price of 4.99 with unit month is shown as "4.99 / month".
	            	price = price + " / " + _product.getPriceUnit();
	            }
            	holder.tvProductPrice.setText(price);
            	holder.tvProductPrice.setVisibility(View.VISIBLE);
        	}
        }
        else {
        	holder.tvProductPrice.setVisibility(View.GONE);
        }
        
        // The gallery of a reused view still holds the previous product's images, so it is emptied
        // before new ones are added.
        holder.gallery.clear();
        
        List<String> screenshots = _product.getScreenshots();
        if (screenshots != null) {
        	
        	for(String s : screenshots) {
        		// Each screenshot name is looked up as a drawable resource in this app's package.
        		holder.gallery.addImage(ResourceManager.getResourceIdByName(context.getPackageName(), "drawable", s));
        	}
        	holder.gallery.setVisibility(View.VISIBLE);
        } else {
        	holder.gallery.setVisibility(View.GONE);
        }

        // Records which position this view now shows, for the click listener above.
        holder.productId = position;
		holder.tvProductName.setText(_product.getTitle());
		holder.tvProductDescription.setText(_product.getDescription());
		
		// If this build is flagged for IAB debugging...
		if (BuildConfig.isIAPDebug) {
			
			// ... and the product has already been bought, show a dialog with an
			// option to refund the purchase
			if (_product.isPurchased()) {
				// Re-enabled so the long press reaches the refund dialog, because purchased rows
				// were disabled above.
				convertView.setEnabled(true);
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(context);
						builder.setTitle("Refund");
						builder.setMessage("Do you want to refund this purchase?");
						builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Refunds the product that was bound when this listener was
								// created.
								PlayStoreManager.Instance().refundProduct(_product);
							}
						});
						builder.setNegativeButton("no", null);
						builder.show();
						// Returning false leaves the long press unconsumed, so other long-click
						// handling still runs.
						return false;
					}
				});
			}
		}
		
		return convertView;
	}
	
	/**
	 * A null array empties the current list; otherwise the items are copied into a new list. The
	 * view is not notified, so the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setItemList(NaviProduct[] _itemList) {
		if (_itemList == null) {
			itemList.clear();
		}
		else {
			itemList = new ArrayList<NaviProduct>(Arrays.asList(_itemList));
		}
	}
	
	/**
	 * Unlike the array variant, a non-null list is kept itself rather than copied, so later
	 * changes to it show up in the adapter. Null clears the current backing list.
	 */
	public void setItemList(List<NaviProduct> _itemList) {
		if (_itemList == null) {
			itemList.clear();
		}
		else {
			itemList = _itemList;
		}
	}

	public void clearList() {
		itemList.clear();
		notifyDataSetChanged();
	}

	/*
	 * Holds the views of a product list item
	 */
	private class ProductViewHolder {
		/**
		 * Position last bound to this view, read by the row click listener.
		 */
		public Integer productId = null;
		public TextView tvProductName = null;
		public TextView tvProductDescription = null;
		public TextView tvProductTrial = null;
		public TextView tvProductInfo = null;
		public TextView tvProductPrice = null;
		public GalleryScrollView gallery = null;
	}
	
	/**
	 * Receives row clicks. It is fixed in the constructor, and without one rows get no click
	 * handling.
	 */
	public interface ItemDisplayDelegate {
		/**
		 * Called by the adapter when a data item should be opened (e. g. displayed in another scene)
		 * @param sender The sender, this will be the view on which the user clicks
		 * @param product The product to be opened
		 */
		public void displayItem(View sender, NaviProduct product);
	}
}
