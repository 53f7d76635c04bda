/*
 * Marks a product as consumable and carries a flag, false by default and held only in this object,
 * that tells whoever handles the purchase whether to consume it.
 */
package de.velravik.iabilling;

/**
 * Product that can be bought again and again; it is consumed after each purchase when marked so.
 */
public class NaviProductConsumeable extends NaviProduct {

	private boolean executeConsume = false;

	@Override
	public boolean isConsumable() {
		return true;
	}

	public boolean needExecuteConsume() {
		return executeConsume;
	}

	public void setExecuteConsume(boolean executeConsume) {
		this.executeConsume = executeConsume;
	}
}
