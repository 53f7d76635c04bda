/*
 * When all categories are loaded, takes the platform's POI sources and keeps those whose names are
 * not on the ignore list. For each remaining source it appends one composite, named after the
 * source, that holds single-category wrappers for every category of the source's direct child
 * sources. It then notifies the listener.
 */
package de.velravik.maptrip.apihelper.poiwrapper;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PoiCategoryManagerUngrouped extends PoiCategoryManager  {

	ArrayList<String> poiSourcesToIgnore = new ArrayList<String>(Arrays.asList("Userpois", "Schnellsucher")) ;
	
	@Override
	public void setAllPoiCatLoaded() {
		super.setAllPoiCatLoaded();
		List<PoiSource> poiSourcesToUse = new ArrayList<PoiSource>();
		for(PoiSource src : PoiSource.getPoiSources()) {
			// Exact, case-sensitive name match through List.contains.
			if(!poiSourcesToIgnore.contains(src.getName())){
				poiSourcesToUse.add(src);
			}
		}
		createPoiList(poiSourcesToUse);
	}

	private void createPoiList(List<PoiSource> poiSources) {
		// The list is never cleared here, so each call to setAllPoiCatLoaded appends another full
		// set of composites.
		if(this.poiCategoryWrapperList == null){
			this.poiCategoryWrapperList = new ArrayList<PoiCategoryWrapper>();
		}
		for(PoiSource src : poiSources) {
			List<PoiCategoryWrapper> children = new ArrayList<PoiCategoryWrapper>();
			// Only one level of child sources is read; each used source must return a non-null
			// child list, and categories on the source itself or on deeper children are not
			// included.
			for(PoiSource childSrc : src.getChildSources()){
				for(PoiCategory cat : childSrc.getPoiCategories()){
					PoiCategoryWrapperSingleCategory catWrap = new PoiCategoryWrapperSingleCategory(cat);
					children.add(catWrap);
				}
			}
			// Appends to the inherited list, built by an earlier create call or started above.
			this.poiCategoryWrapperList.add(new PoiCategoryWrapperComposite(children, src.getName()));			
        }
		if(finishedLoadingListener != null){
            finishedLoadingListener.didFinishLoading();
        }
	}
}
