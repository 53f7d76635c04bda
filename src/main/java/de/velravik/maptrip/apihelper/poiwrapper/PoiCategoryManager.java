/*
 * Builds trees of PoiCategoryWrapper nodes, either from a JSON catalogue document or from the
 * platform's PoiCategory and PoiSource objects, and keeps the most recently built top-level list
 * for later retrieval. A shared instance is reached through Instance(). Composite nodes built from
 * JSON call back into that shared base instance to create their children, even when the outer call
 * came from a subclass instance, so JSON parsing recurses through
 * createPoiCategoryWrapperFromJson. The "type" field chooses the node kind: "group" gives a
 * composite, "action" gives an action node, and any other value gives a single category looked up
 * in a type map. Subclasses override setAllPoiCatLoaded to react once the platform categories are
 * available.
 */
package de.velravik.maptrip.apihelper.poiwrapper;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.maptrip.apihelper.poi.PoiUtils;
import de.velravik.util.JSONHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiCategoryManager {
    /**
     * Set only through setAllPoiCatLoaded and never reset here; subclasses read it to decide
     * whether they can build their lists yet.
     */
    protected boolean isAllPoiCatLoaded = false;
    protected IPoiCategoryManagerInitProgress finishedLoadingListener = null;
    protected List<PoiCategoryWrapper> poiCategoryWrapperList;
    /**
     * Type-id map loaded on the first JSON entry that is neither a group nor an action, then
     * reused as is, because it is only fetched while still null.
     */
    protected Map<String, PoiCategory> availablePoiCategories = null;

    public void setListener(IPoiCategoryManagerInitProgress initListener){
        finishedLoadingListener = initListener;
    }

    public interface IPoiCategoryManagerInitProgress{
        void didFinishLoading();
    }

    /**
     * The JVM initialises this holder class once, on the first call to Instance(), so the instance
     * is not built before it is first needed.
     */
    private static final class InstanceHolder {
        static final PoiCategoryManager INSTANCE = new PoiCategoryManager();
    }
    public static PoiCategoryManager Instance() {
        return InstanceHolder.INSTANCE;
    }

    public void setAllPoiCatLoaded(){
        isAllPoiCatLoaded = true;
    }

    /**
     * Returns whichever list a create method stored last; null before any create call.
     */
    public List<PoiCategoryWrapper> getLastCreatedPoiCatWrapperList() {
        return poiCategoryWrapperList;
    }

    public PoiCategoryWrapper createPoiCategoryWrapperFromJson(JSONObject jsonObject){
        String categoryType =  JSONHelper.getJsonString(jsonObject, "type");
        PoiCategoryWrapper wrapper;
        if (categoryType.compareTo("group") == 0) {
            wrapper = new PoiCategoryWrapperComposite(jsonObject);
        } else if (categoryType.compareTo("action") == 0) {
            wrapper = new PoiCategoryWrapperAction(jsonObject);
        } else {
            if(availablePoiCategories == null){
                availablePoiCategories = PoiUtils.getAllPoiCategoriesTypeMap();
            }
            // May return null when the entry has no shapes or its type id is not in the map; the
            // list builder drops such nulls.
            wrapper = PoiCategoryWrapperSingleCategory.create(jsonObject, availablePoiCategories);
        }
        return wrapper;
    }

    public List<PoiCategoryWrapper> createPoiCategoryWrapperListFromJson(String jsonDoc){
        // The field is replaced before parsing, so an empty document, or one that fails to parse,
        // leaves an empty or partly filled list in the field rather than the previous one.
        poiCategoryWrapperList = new ArrayList<PoiCategoryWrapper>();
        if(jsonDoc.isEmpty() == false){
            try {
                JSONObject jsonObj = new JSONObject(jsonDoc);
                if(jsonObj != null){
                    JSONArray jsonArray = jsonObj.getJSONArray("catalogue");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject val = jsonArray.getJSONObject(i);
                        PoiCategoryWrapper poiWrap = createPoiCategoryWrapperFromJson(val);
                        if(poiWrap != null){
                            poiCategoryWrapperList.add(poiWrap);
                        }
                    }
                    // Reached only after the whole array has been processed; a missing "catalogue"
                    // key or a non-object element throws, which skips this notification.
                    if(finishedLoadingListener != null){
                        finishedLoadingListener.didFinishLoading();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return poiCategoryWrapperList;
    }

    public List<PoiCategoryWrapper> createPoiCategoryWrapperListFromPoiCats(Iterable<PoiCategory> poiCats) {
        // Each call builds its own list and stores it in the field once complete, so after nesting
        // the field holds the outermost list, which is also the one returned.
        List<PoiCategoryWrapper> wrapperList = new ArrayList<PoiCategoryWrapper>();
        for(PoiCategory cat : poiCats){
            if(cat.hasSubCategories()){
                // The group's name is the category's type-id string, and its children come from a
                // recursive call that also overwrites the stored field for a while.
                wrapperList.add(new PoiCategoryWrapperComposite(createPoiCategoryWrapperListFromPoiCats(cat.getSubCategories()), cat.getTypeIdStr()));
            }else{
                wrapperList.add(new PoiCategoryWrapperSingleCategory(cat));
            }
        }
        poiCategoryWrapperList = wrapperList;
        return wrapperList;
    }

    /**
     * The combined result is not stored in the field; afterwards the field holds the list from the
     * last leaf source processed. For example, with leaf sources A then B, it holds B's list. A
     * source with child sources contributes only its children's categories, and its own categories
     * are not read.
     */
    public List<PoiCategoryWrapper> createPoiCategoryWrapperListFromPoiSources(Iterable<PoiSource> poiSources) {
        List<PoiCategoryWrapper> result = new ArrayList<PoiCategoryWrapper>();
        for(PoiSource src : poiSources) {
            if(src.getChildSources() != null){
                result.addAll(createPoiCategoryWrapperListFromPoiSources(src.getChildSources()));
            } else {
                result.addAll(createPoiCategoryWrapperListFromPoiCats(src.getPoiCategories()));
            }
        }
        return result;
    }
}
