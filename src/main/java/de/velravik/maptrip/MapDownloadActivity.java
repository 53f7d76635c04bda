package de.velravik.maptrip;

/**
 * Map download of the VNavi products: the same flow as DataDownloadActivity (install location,
 * country selection, download and install of the product's data set), handing back to the start
 * screen with the map_download_abort / map_download_error extras.
 */
public class MapDownloadActivity extends DataDownloadActivity {
}
