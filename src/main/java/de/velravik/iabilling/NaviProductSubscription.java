/*
 * Flags the product as a subscription; all other behaviour comes from NaviProduct.
 */
package de.velravik.iabilling;

/**
 * Product sold as a subscription.
 */
public class NaviProductSubscription extends NaviProduct {

	@Override
	public boolean isSubscription() {
		return true;
	}
}
