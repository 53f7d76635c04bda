package de.velravik.iabilling;

/**
 *  The listener API for PlayStoreManager class.
 */
public interface PlayStoreManagerListener {


	/**
	 * Called when the In app Billing API was initialized.
	 */
	void onIabInit();


	/**
	 *  Called when an in app billing error occurred.
	 */
	void onIabError();


	/**
	 * Called when a status of a product was changed.
	 *
	 * @param _product
	 * @param _state
	 */
	void onProductStatusChange(NaviProduct _product, PurchaseState _state);

	/**
	 * Called when a active product was changed.
	 *
	 * @param _product
	 */
	void onActiveProductChange(NaviProduct _product);

}
