/*
 * Holds the data for one menu entry. Text is given either as a resource id or as a string, and the
 * entry may carry an icon resource, a background resource, an image URL and an item id. The public
 * resize factors are read by IwMenuItemAdapter when it applies a fixed item size.
 */
package de.velravik.maptrip.adapter;

public class IwMenuItem {

    /**
     * -1 means no background, and the adapter then skips setting one.
     */
    private int resBackgroundColor = -1;
    /**
     * Stays -1 for the constructor that takes no id.
     */
    private int itemId = -1;
    private String strUrl = null;
    private String strText = null;
    private int resIcon;
    private int resText;
    
    public float textResizeFactor = 1f;
    public float iconResizeFactor = 1f;

    public IwMenuItem(int text, int icon) {
        resText = text;
        resIcon = icon;
    }
    
    public IwMenuItem(int id, int text, int icon) {
        resText = text;
        resIcon = icon;
        itemId = id;
    }

    public IwMenuItem(int id, int text, int icon, int backgroundColor) {
        resText = text;
        resIcon = icon;
        resBackgroundColor = backgroundColor;
        itemId = id;
    }
    
    public IwMenuItem(int id, String text, int icon) {
        strText = text;
        resIcon = icon;
        itemId = id;
    }
    
    public IwMenuItem(int id, String text, int icon, int backgroundColor) {
        strText = text;
        resIcon = icon;
        itemId = id;
        resBackgroundColor = backgroundColor;
    }
    
    /**
     * This constructor leaves resIcon and resText at 0.
     */
    public IwMenuItem(int id, String text, String url) {
        strText = text;
        strUrl = url;
        itemId = id;        
    }

    public int getResIcon() {
        return resIcon;
    }

    public int getResText() {
        return resText;
    }
    
    /**
     * Returns the value stored as resBackgroundColor, which the adapter uses as a background
     * resource id.
     */
    public int getResBackgroundDrawable() {
        return resBackgroundColor;
    }

    public String getStrText() {
        return strText;
    }

    public String getUrl() {
        return strUrl;
    }
    
    public int getItemId() {
        return itemId;
    }

}
