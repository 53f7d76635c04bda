/*
 * Web view that shows a detail page for a waypoint's POI. The page address comes from the POI
 * category's HTML template, or from a default POI data service template when the category has
 * none. The POI id and a derived company id are filled in, and the width, two server values and
 * the display DPI are appended. Nothing is loaded when the waypoint is null, has no category or
 * lacks the id attribute.
 */
package de.velravik.gui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;

public class WaypointWebView extends WebView {

    private String url = "";

    public WaypointWebView(Context context) {
        super(context);
    }

    public WaypointWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaypointWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WaypointWebView(Context context, Waypoint wpt)
    {
        super(context);
        setWaypoint(wpt);
    }

    public void setWaypoint(Waypoint wpt)
    {
        // The page width defaults to 100% of the view.
        setWaypoint(wpt, "100%");
    }
    
	public void setWaypoint(Waypoint wpt, String webPageWidth)
    {
    	if(wpt!=null){
	        String url = createPoiDetailUrl(wpt, webPageWidth);
	        if(url.length()>0){
	        	// Overview mode with a wide viewport fits the page to the view width; text
	        	// autosizing is only set from KitKat on.
	        	getSettings().setLoadWithOverviewMode(true);
				getSettings().setUseWideViewPort(true);
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
				}
				
				loadUrl(url);
	        }
    	}
    }
  

    private String createPoiDetailUrl(Waypoint wpt, String screenWidth)
    {
        String poiHttp = "";
        String poiCompanyId = "";
        String poiId = "";
        PoiCategory catofpoi = wpt.getPoiCategory();

        if (catofpoi != null) {
            poiHttp = catofpoi.getHtmlUrl();
            
            String idColum = catofpoi.getIdColumn();
            // The category names which user attribute holds the POI id.
            poiId = wpt.getUserAttribute(idColum);

            //---- determine where to get the details -----------------------------
            if (poiHttp.length() == 0) {
                // no category url: fall back to the default POI data service
                idColum = "OVL_ID";
                // The default service looks the POI up by the OVL_ID attribute instead of the
                // category's id column.
                poiId = wpt.getUserAttribute(idColum);
                poiHttp = "http://poi-data.example:80/MapContentServer/getPoiData.htm?"
                    + "group_category={CATEGORY}&ids={IDLIST}&format=HTML";
            }

            // Without a dash, indexOf returns -1, so the whole id follows the prefix; for example,
            // 4785 gives filialisten_4785.
            if (!poiId.isEmpty())
            {
                // POI_ID: e.g. 0035-4785 -> filialisten_4785
                poiCompanyId =
                     "filialisten_"
                    + poiId.substring(poiId.indexOf("-") + 1, poiId.length());
            }
            else
            {
                // empty: poiId couldn't be found
                poiHttp = "";
            }
        }

        // The string is empty when there is no category or no id, which setWaypoint treats as
        // nothing to load.
        if (poiHttp.length() > 0)
        {
            // Every occurrence of both placeholders is replaced, and a template without them is
            // used as it is.
            poiHttp = poiHttp.replace("{IDLIST}", poiId)
                    .replace("{CATEGORY}", poiCompanyId);
            
            String sDPI = Integer.valueOf(ApiHelper.Instance().getDisplayDPI()).toString(); 
            String sVnr = Api.getServerValue("VNR");
            String sPnr = Api.getServerValue("PNR");
            
            // Example tail for a 320 dpi display: &width=100%&dpi=320, with vnrPnr holding the VNR
            // and PNR server values joined by an underscore.
            poiHttp += "&width=" + screenWidth + "&vnrPnr=" + sVnr + "_" + sPnr + "&dpi=" + sDPI;
        }
        
        return poiHttp;
    }
}
