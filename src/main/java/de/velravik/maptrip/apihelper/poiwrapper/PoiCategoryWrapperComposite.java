/*
 * Inner tree node grouping child wrappers, built either from a JSON group whose children are
 * parsed recursively through the shared manager, or from an existing list. Both constructors make
 * this node the parent of every child, so child ids end with this node's id. setVisibility goes
 * down to all children, and isVisible is derived from them. findById searches depth-first.
 * getImageUri turns a name into a drawable resource URI.
 */
package de.velravik.maptrip.apihelper.poiwrapper;

import android.content.Context;
import android.net.Uri;

import de.velravik.util.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiCategoryWrapperComposite extends PoiCategoryWrapper {
    /**
     * The list passed to the list constructor is held as given, and its elements get this node as
     * parent.
     */
    private final List<PoiCategoryWrapper> children;

    public PoiCategoryWrapperComposite(JSONObject json){
        super("", "");
        this.name =JSONHelper.getJsonString(json, "name");
        this.imageUri = Uri.fromFile(new File(JSONHelper.getJsonString(json, "symbol")));
        this.children = new ArrayList<PoiCategoryWrapper>();
        JSONArray jsonArray = null;
        // A missing or non-array "children" entry is caught, leaving an empty group.
        try {
            jsonArray = json.getJSONArray("children");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for(int i = 0; jsonArray != null && i < jsonArray.length(); i++){
            try {
                // Each child goes through the shared manager, so nested groups recurse to any
                // depth; an element that cannot be read is skipped alone.
                PoiCategoryWrapper child = PoiCategoryManager.Instance().createPoiCategoryWrapperFromJson(jsonArray.getJSONObject(i));
                if(child != null){
                    child.setParent(this);
                    this.children.add(child);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public PoiCategoryWrapper findById(String poiCategoryWrapperId) {
        // This node is checked before its children, and children in list order, so the first match
        // in a depth-first preorder walk is returned.
        if(getId().equals(poiCategoryWrapperId)){
            return this;
        } else {
            for(int i = 0; i < this.children.size(); i++){
                PoiCategoryWrapper child = children.get(i).findById(poiCategoryWrapperId);
                if(child != null) {
                    return child;
                }
            }
            return null;
        }
    }

    public PoiCategoryWrapperComposite(List<PoiCategoryWrapper> children, String name) {
        // An empty image path gives the URI path that getImageUri treats as "use the name".
        super(name, "");
        this.children = children;
        for(PoiCategoryWrapper child : children) {
            child.setParent(this);
        }

    }

    @Override
    public void setVisibility(boolean visible) {
        for (PoiCategoryWrapper cat : children) {
            cat.setVisibility(visible);
        }
    }

    @Override
    public boolean isVisible() {
        // es wird true zurückgegeben, wenn mindestens ein Element in diesem children sichtbar ist.
        for(PoiCategoryWrapper poiCat : children){
            if(poiCat.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Uri getImageUri(Context c) {
        String drawableName;
        // With a path of exactly "/", the drawable name comes from the display name: spaces become
        // underscores, it is lowercased, then ä, ö and ü become ae, oe and ue. For example, "Bäder
        // Nord" becomes "baeder_nord".
        if(imageUri.getPath().compareTo("/") == 0){
            drawableName = this.name.replace(" ","_").toLowerCase().replace("\u00e4","ae").replace("\u00f6","oe").replace("\u00fc","ue");
        } else{
            File image = new File(imageUri.getPath());
            drawableName = image.getName();
            // The file name is cut at its first dot and lowercased, e.g. "Fuel.Station.png"
            // becomes "fuel"; a name with no dot keeps its original case.
            if(drawableName.indexOf(".") >= 0){
                drawableName = drawableName.substring(0, drawableName.indexOf(".")).toLowerCase();
            }
        }
        // getIdentifier returns 0 when no drawable of that name exists, giving a URI ending in
        // "/0".
        int drawableResourceId = c.getResources().getIdentifier(drawableName, "drawable", c.getPackageName());
        return Uri.parse("android.resource://"+c.getPackageName()+"/"+drawableResourceId);

    }

    @Override
    public List<PoiCategoryWrapper> getChildren() {
        return children;
    }
}
