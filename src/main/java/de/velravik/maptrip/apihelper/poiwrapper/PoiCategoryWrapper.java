/*
 * Abstract node of the category tree, with a display name, an image URI built from a file path,
 * and an optional parent link that the owning composite sets. getId joins names from this node up
 * to the root. For example, leaf "Fuel" under group "Car" gives "FuelCar", and subclasses match
 * against that value in findById.
 */
package de.velravik.maptrip.apihelper.poiwrapper;

import android.content.Context;
import android.net.Uri;

import de.velravik.android.maptripapi.PoiCategory;

import java.io.File;
import java.util.List;

public abstract class PoiCategoryWrapper {
    protected String name;
    protected Uri imageUri;
    protected PoiCategoryWrapper parent = null;
    public PoiCategoryWrapper(String name, String image){
        this.name = name;
        this.imageUri = Uri.fromFile(new File(image));
    }
    public String getId(){
        // Names are joined with no separator, so different paths can give the same id, e.g. "AB"
        // under "C" and "A" under "BC" both give "ABC".
        return parent == null ? name : name + parent.getId();
    }

    public void setParent(PoiCategoryWrapper parent) {
        this.parent = parent;
    }
    public PoiCategoryWrapper getParent() {
        return parent;
    }

    public abstract boolean isVisible();
    public abstract void setVisibility(boolean visible);
    public String getName(){
        return name;
    }
    public abstract Uri getImageUri(Context c);
    public abstract List<PoiCategoryWrapper> getChildren();

    /**
     * Only the single-category subclass overrides this to return a real category.
     */
    public PoiCategory getPoiCategory(){ return null; }

    public abstract PoiCategoryWrapper findById(String poiCategoryWrapperId);
}
