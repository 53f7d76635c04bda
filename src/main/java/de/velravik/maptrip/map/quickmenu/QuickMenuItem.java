/*
 * Extends the generic menu item with a link to the group that holds it, an optional subgroup class
 * opened on demand, and a visibility flag. The four constructors differ only in text as resource
 * id or string and in an optional background.
 */
package de.velravik.maptrip.map.quickmenu;

import de.velravik.maptrip.adapter.IwMenuItem;

public class QuickMenuItem extends IwMenuItem {

    private Class<?> subGroup;
    private QuickMenuGroup parentGroup;

    private boolean isVisible = true;

    public QuickMenuItem(QuickMenuGroup parentGroup, Class<?> subGroup, int id, int text, int icon) {
        super(id, text, icon);
        this.parentGroup = parentGroup;
        this.subGroup = subGroup;
    }

    public QuickMenuItem(QuickMenuGroup parentGroup, Class<?> subGroup, int id, int text, int icon, int background) {
        super(id, text, icon, background);
        this.parentGroup = parentGroup;
        this.subGroup = subGroup;
    }

    public QuickMenuItem(QuickMenuGroup parentGroup, Class<?> subGroup, int id, String text, int icon) {
        super(id, text, icon);
        this.parentGroup = parentGroup;
        this.subGroup = subGroup;
    }

    public QuickMenuItem(QuickMenuGroup parentGroup, Class<?> subGroup, int id, String text, int icon, int background) {
        super(id, text, icon, background);
        this.parentGroup = parentGroup;
        this.subGroup = subGroup;
    }

    public QuickMenuGroup getParent() {
        return parentGroup;
    }

    /**
     * Callers should check this before getSubGroup(), which otherwise yields null.
     */
    public boolean hasSubGroup() {
        return subGroup != null;
    }

    /**
     * Creates a new group instance on every call through its one-argument constructor, passing
     * this item's containing group as the new group's parent. Any failure returns null, including
     * a class without that constructor or a null subGroup, which throws inside the try.
     */
    public QuickMenuGroup getSubGroup() {
        QuickMenuGroup group = null;
        try {
            group = (QuickMenuGroup) subGroup.getConstructor(QuickMenuGroup.class).newInstance(parentGroup);
        } catch (Exception e) {
            // do nothing
        }
        return group;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    public boolean isVisible() {
        return this.isVisible;
    }



}
