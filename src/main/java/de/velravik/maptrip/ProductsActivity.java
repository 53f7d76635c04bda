/*
 * Shows the store's product list and reacts to store events. onCreate restarts the app if the
 * product or settings manager is missing; otherwise it sets up the list, calls connectStore and
 * fills the list with updateList. Taps reach displayItem, which calls purchase; connectStore,
 * purchase and showStoreUnavailable are the hooks a subclass can replace. Store callbacks refresh
 * the list or show the unavailable notice. onActiveProductChange resets the data and resource
 * updates when the map content differs, then restarts the app.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.iabilling.PlayStoreManagerListener;
import de.velravik.iabilling.ProductManager;
import de.velravik.iabilling.PurchaseState;
import de.velravik.maptrip.adapter.ProductListAdapter;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Constants;
import de.velravik.util.Log;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * The store: lists the products that are not hidden; a tap buys one through the PlayStoreManager.
 * A product change (a bought map or subscription) restarts the app through its start screen, as
 * does leaving with the extra "restart_app". The extras "products_no_back_key" and
 * "back_to_menu" lock the back key or make it return to the menu.
 */
public class ProductsActivity extends AppActivity implements PlayStoreManagerListener, ProductListAdapter.ItemDisplayDelegate {

	private ProductListAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// reached from the start screens too, so it needs the products but not the map API
		if (ProductManager.Instance() == null || AppSettingsManager.Instance() == null) {
			// restartApp finishes this activity; the return keeps the rest of onCreate from
			// running.
			restartApp();
			return;
		}
		setContentView(R.layout.products_view);
		setTitle(getString(R.string.settings_iap));
		setLogo(ActivityName.INAPP);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		adapter = new ProductListAdapter(this, this);
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.INAPP));
		((ListView) findViewById(R.id.product_list)).setAdapter(adapter);
		connectStore();
		// The list is filled at once from ProductManager, and onIabInit fills it again once the
		// store reports it is ready.
		updateList();
	}

	/**
	 * Registers with the store, which the start screen of a flavour with in-app billing set up;
	 * the subclass of another store overrides it.
	 */
	protected void connectStore() {
		// Without a PlayStoreManager no listener is added, so no store callbacks arrive and the
		// notice is shown instead.
		if (PlayStoreManager.Instance() != null)
			PlayStoreManager.Instance().addListener(this);
		else
			showStoreUnavailable();
	}

	/**
	 * Buys the product in the store.
	 */
	protected void purchase(NaviProduct product) {
		Log.i("ProductsActivity", "purchase " + product.getProductId());
		if (PlayStoreManager.Instance() != null)
			PlayStoreManager.Instance().purchaseProduct(this, product);
		else
			showStoreUnavailable();
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Products");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removes the listener added in connectStore, so the store no longer calls into this
		// destroyed screen.
		if (PlayStoreManager.Instance() != null)
			PlayStoreManager.Instance().removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the purchase flow of the store answers here
		if (PlayStoreManager.Instance() == null || !PlayStoreManager.Instance().onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		// NO_BACK_KEY wins over the other extras and keeps the screen open; RESTART_APP is checked
		// before BACK_TO_MENU.
		if (intent.getBooleanExtra(Constants.EXTRA_PRODUCTS_NO_BACK_KEY, false))
			return;
		if (intent.getBooleanExtra(Constants.EXTRA_RESTART_APP, false)) {
			restartApp();
		} else if (intent.getBooleanExtra(Constants.EXTRA_BACK_TO_MENU, false)) {
			Intent menu = new Intent(this, MenuActivity.class);
			// CLEAR_TOP drops this screen and any above the menu when the menu is already on the
			// stack.
			menu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menu);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void displayItem(View sender, NaviProduct product) {
		purchase(product);
	}

	protected void updateList() {
		// Hidden products are left out. A null product list counts as empty and shows the
		// product_empty view.
		List<NaviProduct> shown = new ArrayList<NaviProduct>();
		List<NaviProduct> all = ProductManager.Instance().getAllProducts();
		if (all != null) {
			for (NaviProduct product : all) {
				if (!product.isHidden())
					shown.add(product);
			}
		}
		adapter.setItemList(shown);
		adapter.notifyDataSetChanged();
		findViewById(R.id.product_empty).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Tells the user that the store can't be used now.
	 */
	protected void showStoreUnavailable() {
		TextView info = (TextView) findViewById(R.id.product_info);
		info.setText(R.string.products_store_unavailable);
		info.setVisibility(View.VISIBLE);
	}

	/**
	 * Back to the start screen, which sets the app up again with the active product.
	 */
	private void restartApp() {
		Intent intent = new Intent(this, MaptripApplication.getStartActivity());
		// NEW_TASK with CLEAR_TOP starts the start screen and clears the screens above it; finish
		// removes this one as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	// PlayStoreManagerListener, called on the UI thread

	@Override
	public void onIabInit() {
		updateList();
	}

	@Override
	public void onIabError() {
		showStoreUnavailable();
	}

	@Override
	public void onProductStatusChange(NaviProduct product, PurchaseState state) {
		updateList();
	}

	@Override
	public void onActiveProductChange(NaviProduct product) {
		// Compares the new product with the one stored as active in the settings; the same product
		// only refreshes the list.
		NaviProduct previous = ProductManager.Instance().getProduct(AppSettingsManager.Instance().getActiveProduct());
		if (product.equals(previous)) {
			updateList();
			return;
		}
		Log.i("ProductsActivity", "onActiveProductChange " + product.getProductId());
		// a product with other map content needs its data and resources loaded again
		if (previous == null || product.getMapContent() == null || !product.getMapContent().equals(previous.getMapContent())) {
			AppSettingsManager.Instance().resetResourceUpdate();
			AppSettingsManager.Instance().resetDataUpdate();
		}
		// The new product is activated before restartApp finishes this screen.
		PlayStoreManager.Instance().activateNewProduct();
		restartApp();
	}
}
