/*
 * Leaf node for JSON entries of type "action". It takes its name and symbol from the JSON but
 * holds no category, so setVisibility does nothing, isVisible is always false and there are no
 * children. Its icon is a fixed file under the API resource path, not the stored symbol.
 */
package de.velravik.maptrip.apihelper.poiwrapper;

import android.content.Context;
import android.net.Uri;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.util.JSONHelper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PoiCategoryWrapperAction extends PoiCategoryWrapper {

    public PoiCategoryWrapperAction(JSONObject jsonObject){
        // Empty arguments satisfy the base constructor; both fields are overwritten from the JSON
        // just below.
        super("", "");
        this.imageUri = Uri.fromFile(new File(JSONHelper.getJsonString(jsonObject, "symbol")));
        this.name = JSONHelper.getJsonString(jsonObject, "name");
    }

    @Override
    public PoiCategoryWrapper findById(String poiCategoryWrapperId) {
        return getId().equals(poiCategoryWrapperId) ? this : null;
    }

    @Override
    public void setVisibility(boolean visible) {
        //tu nichts
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public Uri getImageUri(Context c) {
        return Uri.parse(ApiHelper.getResourcePath() + "/poi_icons/staedte.png");
    }

    @Override
    public List<PoiCategoryWrapper> getChildren() {
        return null;
    }
}
