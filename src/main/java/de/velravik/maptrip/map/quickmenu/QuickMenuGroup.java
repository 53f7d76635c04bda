package de.velravik.maptrip.map.quickmenu;

import de.velravik.maptrip.adapter.IwMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The basic class for every QuickMenuGroup.
 */
public abstract class QuickMenuGroup {

	private QuickMenuGroup parentGroup;
	protected List<QuickMenuItem> itemList;

	/**
	 * Creates the empty item list; subclasses fill it.
	 *
	 * @param parent
	 *            the parent group
	 */
	public QuickMenuGroup(QuickMenuGroup parent) {
		this.parentGroup = parent;
		this.itemList = new ArrayList<QuickMenuItem>();
	}

	public QuickMenuGroup getParent() {
		return this.parentGroup;
	}

	/**
	 * Updates a menu group to the current settings and the current navigation
	 * status.
	 */
	public abstract void update();

	/**
	 * Gets the list of menu items.
	 *
	 * @return The list of menu items.
	 */
	public List<IwMenuItem> getItems() {
		// Returns a new filtered list each call, so callers cannot alter itemList through it;
		// skipItem is asked again every time.
		List<IwMenuItem> retList = new ArrayList<IwMenuItem>();
		for(QuickMenuItem item:itemList) {
			if(!skipItem(item)) {
				retList.add(item);
			}
		}
		return retList;
	}

	/**
	 * Matches on item id, not visibility, so skipped items are still found; null if absent.
	 */
	public QuickMenuItem getItem(int id) {
		for (QuickMenuItem item : itemList) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Abstract method to enable/disable a menu item from any class that is
	 * derived from this class.
	 *
	 * @howto Any menu item can be hidden (skipped) in the returning list of
	 *        items in the <code>getItems()</code> method if this method
	 *        returns <code> true</code> for this item.
	 * @param item
	 *            - the menu item to check for visibility
	 * @return <code>true</code> if this item should be skipped, otherwise
	 *         <code>false</code>
	 */
	protected abstract boolean skipItem(QuickMenuItem item);

	/**
	 * Gets the id of the group.
	 * @return The id of the group.
	 */
	public abstract QuickMenuEnum getMenuId();

}
