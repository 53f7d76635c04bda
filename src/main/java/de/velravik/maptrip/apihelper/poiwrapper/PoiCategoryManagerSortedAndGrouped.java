/*
 * Waits for two events, a finished download and all categories being loaded, and runs parseData
 * when the second of them arrives, whichever that is. downloadFinished stores the response and
 * sets isUpdateFinished. setAllPoiCatLoaded sets the inherited flag, and each of the two then
 * checks the other's flag.
 */
package de.velravik.maptrip.apihelper.poiwrapper;

import de.velravik.http.DownloadListener;

public class PoiCategoryManagerSortedAndGrouped extends PoiCategoryManager implements DownloadListener {
    private boolean isUpdateFinished = false;
    private String jsonResponse = "";

    private final boolean DO_DOWNLOAD = false;

    private final String SORTERD_POI_URL = "http://ipp.catalog-host.example/MapCmsDispatcher/catalog?vnr=<VNR>&pnr=<PNR>&key=<KEY>";

    public PoiCategoryManagerSortedAndGrouped(){
        startUpdate();
    }

    private void startUpdate() {
    }

    @Override
    public void downloadStarted() {
    }

    @Override
    public void downloadFinished(String httpResponse, Object data) {
        isUpdateFinished = true;
        // The response is stored before parseData can run, so parsing always sees the latest
        // download.
        jsonResponse = httpResponse;
        if(isAllPoiCatLoaded){
            parseData();
        }
    }

    @Override
    public void downloadError(int errorCode, Object data) {
    }

    @Override
    public void downloadProgress(long currentBytes, long maxBytes) {
    }

    @Override
    public void setAllPoiCatLoaded() {
        // The inherited flag is set first, so a download finishing during or after this call also
        // finds it true.
        super.setAllPoiCatLoaded();
        if(isUpdateFinished){
            parseData();
        }
    }

    private void parseData() {
    }
}
