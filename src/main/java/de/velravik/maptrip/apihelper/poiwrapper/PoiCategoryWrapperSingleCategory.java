/*
 * Leaf node wrapping one platform PoiCategory, and the only wrapper whose visibility changes
 * anything. Reads and writes go to static Mapviewer calls for that category. It can be built
 * directly, using the category's own name or a JSON-supplied name, or through create, which
 * resolves a JSON entry against a map of categories keyed by type id. create returns null when the
 * entry has no shapes, when its type id is not in the map, or when the JSON is malformed. The icon
 * URI is built once, from the category's icon path, at construction.
 */
package de.velravik.maptrip.apihelper.poiwrapper;

import android.content.Context;
import android.net.Uri;

import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.maptrip.apihelper.poi.PoiUtils;
import de.velravik.util.JSONHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiCategoryWrapperSingleCategory extends PoiCategoryWrapper {
    private PoiCategory poiCategory;

    public PoiCategoryWrapperSingleCategory(PoiCategory cat){
        super(cat.getName(), cat.getIconPath());
        this.poiCategory = cat;
    }

    /**
     * Used by create so the display name comes from the JSON catalogue while the icon still comes
     * from the category.
     */
    public PoiCategoryWrapperSingleCategory(PoiCategory cat, String name){
        super(name, cat.getIconPath());
        this.poiCategory = cat;
    }


    @Override
    public void setVisibility(boolean visible) {
        if(this.poiCategory != null){
            if (visible) {
                Mapviewer.showPoisOfCategory(poiCategory);
            } else {
                Mapviewer.hidePoisOfCategory(poiCategory);
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Without a category this reports false and makes no Mapviewer call.
        return this.poiCategory != null ? Mapviewer.isPoiCategoryVisible(poiCategory) : false;
    }

    @Override
    public Uri getImageUri(Context c) {
        return this.imageUri;
    }

    @Override
    public List<PoiCategoryWrapper> getChildren() {
        return null;
    }

    @Override
    public PoiCategoryWrapper findById(String poiCategoryWrapperId) {
        return getId().equals(poiCategoryWrapperId) ? this : null;
    }

    @Override
    public PoiCategory getPoiCategory() {
        return poiCategory;
    }

    public static PoiCategoryWrapper create(JSONObject jsonObject, Map<String, PoiCategory> availablePoiCategories) {
        try {
            String name = JSONHelper.getJsonString(jsonObject, "name");
            JSONArray jsonArray = jsonObject.getJSONArray("shapes");
            // Only the first shape is used; any further entries are ignored.
            if(jsonArray.length() > 0){
                String typeIdStr = jsonArray.getString(0);
                // The map key is the type id after PoiUtils.removeDynamicId, so the same change
                // must apply to the keys used in the map.
                typeIdStr = PoiUtils.removeDynamicId(typeIdStr);
                PoiCategory poiCategory = availablePoiCategories.get(typeIdStr);
                if(poiCategory != null){
                    return new PoiCategoryWrapperSingleCategory(poiCategory, name);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
