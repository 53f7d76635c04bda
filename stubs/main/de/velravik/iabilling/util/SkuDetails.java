/*
 * Part of the stand-in for the app store billing client (de.velravik.iabilling.util): a product's
 * store listing (title, description, price). The stand-in's store lists nothing.
 */
package de.velravik.iabilling.util;

public class SkuDetails {

    private final String title;
    private final String description;
    private final String price;

    public SkuDetails(String title, String description, String price) {
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
