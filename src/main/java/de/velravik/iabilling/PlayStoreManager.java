/*
 * Connects the product catalog held by ProductManager to the in-app billing helper. Creating the
 * manager starts an asynchronous setup. When setup succeeds, the inventory for every catalog id is
 * queried, store details are copied onto products, owned consumables are consumed and ownership is
 * rebuilt, and only then do listeners get onIabInit and possibly onActiveProductChange. Real
 * purchases, and in the IAP debug build synthesised purchases and refunds, all pass through
 * mPurchaseFinishedListener into doAfterPurchaseAction, which updates ProductManager and notifies
 * listeners. ProductManager must exist before this class is created, because nearly every step
 * reads its singleton.
 */
package de.velravik.iabilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.velravik.config.BuildConfig;
import de.velravik.iabilling.util.IabHelper;
import de.velravik.iabilling.util.IabResult;
import de.velravik.iabilling.util.Inventory;
import de.velravik.iabilling.util.Purchase;
import de.velravik.iabilling.util.SkuDetails;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Manager for all in app billing related stuff.
 */
@SuppressWarnings("nls")
public class PlayStoreManager {

	/** Class tag for logging */
	private static final String TAG = "PlayStoreManager";

	/** Singleton instance. */
	private static PlayStoreManager instance;

	/** Listeners */
	private ArrayList<PlayStoreManagerListener> listeners;

	/**
	 * Used for its package name, which goes into the synthesised purchase JSON.
	 */
	private Context context;
	private IabHelper iabHelper;
	/**
	 * Set to false when setup starts and set to true only by a successful setup callback, so after
	 * a failed setup it stays false.
	 */
	private boolean isInitalized = false;

	/**
	 * Returns singleton instance of PlayStoreManager.
	 *
	 * @return PlayStoreManager instance
	 */
	public static PlayStoreManager Instance() {
		// Returns null until createPlayStoreManager has run once.
		return instance;
	}

	/**
	 * Creates PlayStoreManager instance.
	 *
	 * @return PlayStoreManager instance
	 */
	public static PlayStoreManager createPlayStoreManager(Context context) {
		// Later calls ignore their context and return the first instance.
		if (instance != null) {
			return instance;
		}

		instance = new PlayStoreManager(context);
		return instance;
	}

	/**
	 * Constructor, PlayStoreManager is a singleton class.
	 */
	protected PlayStoreManager(Context context) {
		this.context = context;

		listeners = new ArrayList<>();

		// The helper gets the key that IAPKeyStore returns for the current app version. Setup
		// starts inside the constructor, so a listener added after construction misses onIabInit
		// or onIabError if setup has already finished; isInitialized can be polled instead.
		iabHelper = new IabHelper(context, IAPKeyStore.getKey(MaptripApplication.getAppVersion()));
		iabHelper.enableDebugLogging(BuildConfig.isDebug());

		setupInAppBillingApi();
	}


	/**
	 *  Adds new listener to in App billing events.
	 */
	public void addListener(PlayStoreManagerListener _listener) {
		// Null and duplicate listeners are ignored, so each listener is called at most once per
		// event.
		if (_listener != null) {
			if (!listeners.contains(_listener)) {
				listeners.add(_listener);
			}
		}
	}


	/**
	 * Removes listener
	 *
	 * @param _listener listener
	 */
	public void removeListener(PlayStoreManagerListener _listener) {
		if (_listener != null) {
			listeners.remove(_listener);
		}
	}

	/**
	 * Turns true as soon as setup succeeds, without waiting for the inventory query that follows.
	 */
	public boolean isInitialized() {
		return isInitalized ;
	}


	/**
	 * activateNewProduct
	 */
	public void activateNewProduct() {
		// Promotes the pending product id, which ProductManager.purchase or refund stores, to the
		// active one and clears the pending slot. With no pending id nothing changes.
		final String activateProductId = AppSettingsManager.Instance().getNewActiveProduct();
		Log.i(TAG, "activateNewProduct " + activateProductId);
		if (activateProductId != null) {
			AppSettingsManager.Instance().setActiveProduct(activateProductId);
			AppSettingsManager.Instance().setNewActiveProduct(null);
		}
	}

	/***
	 *  Sets up automatic in app billing.
	 */
	private void setupInAppBillingApi() {
		isInitalized = false;

		iabHelper.enableDebugLogging(BuildConfig.isDebug());

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// On failure listeners get onIabError and no inventory query runs; on success the
			// inventory chain in onInAppBillingApiSetUp starts.
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.d(TAG, "Setup error.");
					// Oh noes, there was a problem.
					for (PlayStoreManagerListener listen : listeners) {
						listen.onIabError();
					}
				} else {
					isInitalized = true;
					Log.d(TAG, "Setup successful.");
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we
					// own.
					onInAppBillingApiSetUp();
				}
			}
		});
	}


	/***
	 * Action to be performed after Setup of in App Billing API. All in app billing related stuff must be done here!
	 */
	private void onInAppBillingApiSetUp() {
		queryAvailableInAppProducts(new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d(TAG, "Query inventory finished.");
				// When the query fails, products already marked purchased locally are passed to
				// ProductManager.purchase with an empty token. Because they are already purchased,
				// that call only sets the flag again and does no token, priority or map handling.
				if (result.isFailure()) {
					Log.d(TAG, "Query inventory finished. Failure");
					for (PlayStoreManagerListener listen : listeners) {
						listen.onIabError();
					}

					restorePurchasesWithLastState();
				} else {
					Log.d(TAG, "Query inventory finished. Success");
					// Store details go onto the products first, then consumables are consumed,
					// then ownership is rebuilt, so listeners see updated prices and ownership by
					// the time onIabInit arrives.
					updateProductInformation(inventory);
					updateConsumeables(inventory);
					restorePurchases(inventory);

					for (PlayStoreManagerListener listen : listeners) {
						listen.onIabInit();
					}

					checkAndNotifyNewActiveProduct();
				}
			}
		});
	}

	/**
	 * Compares the products behind the active id and the pending id. The result is true only when
	 * a pending product exists and it differs from the active one.
	 */
	public boolean isNewActiveProduct() {
		NaviProduct lastActiveProduct = ProductManager.Instance().getProduct(AppSettingsManager.Instance().getActiveProduct());
		NaviProduct newActiveProduct = ProductManager.Instance().getProduct(AppSettingsManager.Instance().getNewActiveProduct());
		Log.i(TAG, "isNewActiveProduct #previous: " + lastActiveProduct + " #new: " + newActiveProduct);
		return !lastActiveProduct.equals(newActiveProduct) && newActiveProduct != null;
	}


	/**
	 * Checking active product.
	 *
	 */
	private void checkAndNotifyNewActiveProduct() {
		NaviProduct lastActiveProduct = ProductManager.Instance().getProduct(AppSettingsManager.Instance().getActiveProduct());
		NaviProduct newActiveProduct = ProductManager.Instance().getProduct(AppSettingsManager.Instance().getNewActiveProduct());
		Log.i(TAG, "checkAndNotifyNewActiveProduct #previous: " + lastActiveProduct + " #new: " + newActiveProduct);

		if (newActiveProduct != null) {
			// Listeners are notified when the pending product differs from the active one. They
			// are also notified when it is the same product but its last action is not
			// LAST_ACTION_NONE, for example right after the active product is bought again.
			if (!newActiveProduct.equals(lastActiveProduct) || newActiveProduct.getLastAction() != NaviProduct.LAST_ACTION_NONE) {
				Log.i(TAG, "checkAndNotifyNewActiveProduct onActiveProductChange");
				for (PlayStoreManagerListener listen : listeners) {
					listen.onActiveProductChange(newActiveProduct);
				}
			}
		}
	}

	/**
	 * Reset all consumable product to be consumable again :)
	 *
	 * @param _purchase purchase
	 */
	private void consumeProductIfNeeded(Purchase _purchase) {
		// Only called for consumable products. The product is cast to NaviProductConsumeable, and
		// its needExecuteConsume decides whether a consume request goes to the store; the outcome
		// of that request is ignored.
		NaviProduct purchasedProduct = ProductManager.Instance().getProduct(_purchase.getSku());
		Log.i(TAG, "consumeProductIfNeeded " + purchasedProduct);
		if (((NaviProductConsumeable) purchasedProduct).needExecuteConsume()) {
			iabHelper.consumeAsync(_purchase, new IabHelper.OnConsumeFinishedListener() {

				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					// Do nothing special when consuming was finished.
				}
			});
		}
	}


	/**
	 * Update all consumable information.
	 *
	 * @param _inventory inventary
	 */
	public void updateConsumeables(Inventory _inventory) {
		// Only consumable catalog products that the inventory shows as owned are passed on.
		for (NaviProduct prod : ProductManager.Instance().getAllProducts()) {
			if (prod.isConsumable()) {
				if (_inventory.hasPurchase(prod.getProductId())) {
					consumeProductIfNeeded(_inventory.getPurchase(prod.getProductId()));
				}
			}
		}
	}

	private void queryAvailableInAppProducts(IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
		// Query available products in app billing
		List<String> availableProductsIds = new ArrayList<>();
		for (NaviProduct product : ProductManager.Instance().getAllProducts()) {
			availableProductsIds.add(product.getProductId());
		}

		iabHelper.queryInventoryAsync(true, availableProductsIds, queryInventoryFinishedListener);
	}

	/***
	 * Update some product information's like price, title and description.
	 *
	 * @param _inventory
	 *            inventory
	 */
	public void updateProductInformation(Inventory _inventory) {
		Log.i(TAG, "updateProductInformation");

		List<NaviProduct> l = ProductManager.Instance().getAllProducts();
		for (NaviProduct prod : l) {
			String productId = prod.getProductId();
			// Products without store details keep their previous title, price and description.
			if (_inventory.hasDetails(productId)) {
				SkuDetails details = _inventory.getSkuDetails(productId);
				Log.v(TAG, "updateProductInformation " + prod);
				Log.v(TAG, "title " + details.getTitle());
				Log.v(TAG, "price " + details.getPrice());
				Log.v(TAG, "description " + details.getDescription());
				Log.v(TAG, "purchase " + _inventory.hasPurchase(productId));
				prod.setTitle(details.getTitle());
				prod.setPrice(details.getPrice());
				prod.setDescription(details.getDescription());
			}
		}
	}

	/***
	 * Returns true when there is a subscription product.
	 * @return Returns true when there is a subscription product.
	 */
	public boolean containsSubscription() {
		// Gives the same answer as ProductManager.containsSubscription.
		for (NaviProduct prod : ProductManager.Instance().getAllProducts()) {
			if (prod.isSubscription()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restore last known purchase stat (e.g. if there is no internet connection).
	 */
	private void restorePurchasesWithLastState() {
		// Used only when the inventory query fails, so local ownership survives without store
		// data.
		List<NaviProduct> l = ProductManager.Instance().getAllProducts();
		for (NaviProduct prod : l) {
			if (prod.isPurchased()) {
				ProductManager.Instance().purchase(prod,"");
			}
		}
	}

	/***
	 * Update purchase information.
	 *
	 * @param _inventory inventory
	 */
	private void restorePurchases(Inventory _inventory) {
		Log.i(TAG, "restorePurchases");
		List<NaviProduct> l = ProductManager.Instance().getAllProducts();
		for (NaviProduct prod : l) {
			String productId = prod.getProductId();
			Purchase p = _inventory.getPurchase(productId);
			// In the IAP debug build, and for store-independent products, the store's purchase is
			// replaced by a synthesised one. Its state copies the local flag: PURCHASED if the
			// product is marked purchased, otherwise REFUNDED.
			if (BuildConfig.isIAPDebug || prod.isPlaystoreIndependent()) {
				PurchaseState state;
				if (prod.isPurchased()) {
					state = PurchaseState.PURCHASED;
				} else {
					state = PurchaseState.REFUNDED;
				}
				// orderId and productId both carry the product id, and the token is empty. If
				// parsing throws, p keeps the store's purchase, which may be null.
				String fakeRemoteData = "{ \"orderId\" = \"" + prod.getProductId() + "\"," + "\"packageName\" = \""
						+ context.getPackageName() + "\"," + "\"productId\" = \"" + prod.getProductId() + "\"," + "\"purchaseTime\" = "
						+ System.currentTimeMillis() + "," + "\"purchaseState\" = " + state.getIntVal() + "," + "\"developerPayload\" = \"\","
						+ "\"token\" = \"\"}";
				try {
					p = new Purchase("", fakeRemoteData, "");
				} catch (JSONException e) {
					// Do nothing.
				}
			}
			// No purchase means the store reports no ownership, so the product is refunded
			// locally. A synthesised REFUNDED purchase reaches the same refund through
			// doAfterPurchaseAction.
			if (p != null) {
				doAfterPurchaseAction(p);
			} else {
				ProductManager.Instance().refund(prod);
			}
		}
	}

	public void refundProduct(final NaviProduct _item) {
		// Only the IAP debug build acts here. It feeds a REFUNDED purchase straight into
		// mPurchaseFinishedListener with a success result (response 0); in other builds the call
		// does nothing.
		if (BuildConfig.isIAPDebug) {
			IabResult res = new IabResult(0, "");
			String fakeData = "{ \"orderId\" = \"" + _item.getProductId() + "\"," + "\"packageName\" = \""
					+ context.getPackageName() + "\"," + "\"productId\" = \"" + _item.getProductId() + "\"," + "\"purchaseTime\" = "
					+ System.currentTimeMillis() + "," + "\"purchaseState\" = " + PurchaseState.REFUNDED.getIntVal() + "," + "\"developerPayload\" = \"\","
					+ "\"token\" = \"\"}";
			Purchase p = null;
			try {
				p = new Purchase("", fakeData, "");
				mPurchaseFinishedListener.onIabPurchaseFinished(res, p);
			} catch (JSONException e) {
				// Do nothing.
			}
		}
	}

	/**
	 * Product purchase!
	 *
	 * @param _item NaviProduct to be purchased
	 */
	public void purchaseProduct(final Activity _act, final NaviProduct _item) {
		// The IAP debug build skips the store and reports an immediate PURCHASED result for the
		// product through the same listener that real purchases use.
		if (BuildConfig.isIAPDebug) {
			IabResult res = new IabResult(0, "");
			String fakeData = "{ \"orderId\" = \"" + _item.getProductId() + "\"," + "\"packageName\" = \""
					+ context.getPackageName() + "\"," + "\"productId\" = \"" + _item.getProductId() + "\"," + "\"purchaseTime\" = "
					+ System.currentTimeMillis() + "," + "\"purchaseState\" = " + PurchaseState.PURCHASED.getIntVal() + ","
					+ "\"developerPayload\" = \"\"," + "\"token\" = \"\"}";
			Purchase p = null;
			try {
				p = new Purchase("", fakeData, "");
				mPurchaseFinishedListener.onIabPurchaseFinished(res, p);
			} catch (JSONException e) {
				// Do nothing.
			}
		} else {
			// Real purchases start the store flow with request code 1. The result comes back only
			// through onActivityResult.
			if (_item.isSubscription()) {
				iabHelper.launchSubscriptionPurchaseFlow(_act, _item.getProductId(), 1, mPurchaseFinishedListener);
			} else {
				iabHelper.launchPurchaseFlow(_act, _item.getProductId(), 1, mPurchaseFinishedListener);
			}
		}
	}


	/**
	 * Called when aactivty was started. Could be used by inApp Billing
	 * onActivityResult
	 *
	 * @param _requestCode
	 * @param _resultCode
	 * @param _data
	 * @return true when inApp billing is activated, else false
	 */
	public boolean onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		// Returns whether the helper handled the result. The hosting activity must forward its
		// results here, or real purchase flows never reach mPurchaseFinishedListener.
		return iabHelper.handleActivityResult(_requestCode, _resultCode, _data);
	}

	/**
	 * Called when purchas was finished.
	 *
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// Only successful results are processed; for any other result nothing further happens.
			if (result.isSuccess()) {
				Log.d(TAG, "Purchase successful, purchase: " + purchase.getSku() + " state: " + purchase.getPurchaseState());

				Statistics.Instance().trackActivity("InAppPurchase_" + purchase.getSku() + "_purchased");

				// The last action is recorded before doAfterPurchaseAction so that
				// checkAndNotifyNewActiveProduct sees it. Other states leave the last action
				// unchanged.
				NaviProduct purchasedProduct = ProductManager.Instance().getProduct(purchase);
				PurchaseState purchaseState = PurchaseState.getByInt(purchase.getPurchaseState());
				if (purchasedProduct != null) {
					switch (purchaseState) {
					case PURCHASED:
						purchasedProduct.setLastAction(NaviProduct.LAST_ACTION_PURCHASE);
						break;
					case REFUNDED:
						purchasedProduct.setLastAction(NaviProduct.LAST_ACTION_REFUND);
						break;
					default:
						break;
					}
				}
				doAfterPurchaseAction(purchase);
				checkAndNotifyNewActiveProduct();
			}
		}
	};

	/**
	 * Action to be performed after any purchase.
	 *
	 * @param _purchase
	 *            purchase
	 */
	private void doAfterPurchaseAction(Purchase _purchase) {
		// Null purchases, null skus and skus that are not in the catalog are ignored.
		if (_purchase != null) {
			String boughtProductId = _purchase.getSku();
			Log.d(TAG, "doAfterPurchaseAction " + boughtProductId);
			if (boughtProductId == null) {
				return;
			}

			NaviProduct purchasedProduct = ProductManager.Instance().getProduct(boughtProductId);
			if (purchasedProduct != null) {
				// Consumables are handed to consumeProductIfNeeded before their ownership is
				// recorded.
				if (purchasedProduct.isConsumable()) {
					consumeProductIfNeeded(_purchase);
				}

				PurchaseState state = PurchaseState.getByInt(_purchase.getPurchaseState());
				Log.d(TAG, "Purchase State " + boughtProductId + " " + state);

				if (state == PurchaseState.PURCHASED) {
					Log.d(TAG, "Purchase State purchased!");
					ProductManager.Instance().purchase(purchasedProduct,_purchase.getToken());
					// The license server update happens only for PURCHASED states, and only when
					// the product asks for it.
					if (purchasedProduct.isMustUpdateLicenseServer()) {
						LicenseManager.Instance().updateInAppPurchase(purchasedProduct);
					}
				} else if (state == PurchaseState.REFUNDED) {
					Log.d(TAG, "Purchase State refunded!");
					ProductManager.Instance().refund(purchasedProduct);
				} else {
					Log.d(TAG, "Purchase State canceled!");
					ProductManager.Instance().refund(purchasedProduct);
				}

				// Listeners are told about every handled purchase, whatever its state.
				for (PlayStoreManagerListener listen : listeners) {
					listen.onProductStatusChange(purchasedProduct, state);
				}
			}
		}
	}
}
