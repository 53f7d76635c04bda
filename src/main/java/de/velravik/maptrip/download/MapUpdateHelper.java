/*
 * Checks whether newer map data exists for the active product and, if so, asks the user whether to
 * update. checkForNewMapData picks one of three paths: with checkDataServer set, DataServerChecker
 * downloads an XML answer and compares its lowest version to DataServerLowestId. Otherwise, if the
 * settings allow map updates, a product with a data set name goes through DataSetHelper. A product
 * without one goes through MapDataChecker, which fetches map attributes through
 * MapAttributesRetriever and checks free space, app version and the stored data version. Each path
 * that finds an update ends in showUpdateDialog.
 */
package de.velravik.maptrip.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.velravik.android.api.extension.DataSetHelper;
import de.velravik.android.api.extension.DataSetHelperListener;
import de.velravik.android.maptripapi.DataSet;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;
import de.velravik.util.Statistics;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Helper class to check for new available map
 */
public class MapUpdateHelper {
	/**
	 * Settings manager library object
	 */
	private AppSettingsManager settingsManager = AppSettingsManager.Instance();
	/**
	 * Selects the data-server path in checkForNewMapData and also selects which dialog
	 * showUpdateDialog builds.
	 */
	private boolean checkDataServer = false;
	private Activity activity;
	
	/**
	 * A server version must be strictly greater than this to trigger the dialog: "2" shows it, "1"
	 * does not.
	 */
	public static final int DataServerLowestId = 1;
	
	public MapUpdateHelper(Activity c) {
		activity = c;
	}
	
	/**
	 * Returns the active product's map content in upper case, or null when no active product id is
	 * stored or no product matches it; MapDataChecker puts this name into the request URL.
	 */
	public String getProductName() {
		String s = null;
		 ProductManager productManager = ProductManager.Instance();
		 String activeProductId = settingsManager.getActiveProduct();
		
		 if (activeProductId != null) {
			 NaviProduct product = productManager.getProduct(activeProductId);
			 if (product != null) {
			    s = product.getMapContent().toUpperCase();
			 }
		 }
		 return s;
	}

	/**
	 * Entry method that starts the check for new available map data
	 * The mapname is examined from settings activity (get active product)
	 * The name of the map e.g. "Belgium" is transformed to uppercase
	 * The mapname is used to detect if a new update is available on the data server
	 */
	public void checkForNewMapData() {
		Log.i("MapUpdateHelper", "checkForNewMapData checkDataServer: "+checkDataServer);
		if (checkDataServer) {
			DataServerChecker checker = new DataServerChecker();
			checker.start();
		} else {
			Log.i("MapUpdateHelper", "checkForNewMapData isMapUpdatable: "+AppSettingsManager.Instance().isMapUpdatable()+" checkForMapUpdate: "+AppSettingsManager.Instance().checkForMapUpdate());
			// Both flags must hold; answering No in the update dialog sets checkForMapUpdate to
			// false, so later calls stop here.
			if (AppSettingsManager.Instance().isMapUpdatable() && AppSettingsManager.Instance().checkForMapUpdate()) {
				NaviProduct activeProduct = ProductManager.Instance().getActiveProduct();
				if (activeProduct != null) {
					if (activeProduct.getDataSetName() != null) {
					    // Of the listener's callbacks only updateReady acts; every other result,
					    // including errors, is ignored and shows nothing.
					    new DataSetHelper(activeProduct.getDataSetName(),  new DataSetHelperListener() {
							@Override
							public void queryReady(DataSet ds) {
							}

							@Override
							public void queryError() {
							}

							@Override
							public void noUpdate(DataSet ds) {
							}

							@Override
							public void updateError(DataSet ds) {
							}

							@Override
							public void updateReady(DataSet ds) {
								// showUpdateDialog builds and shows an Android dialog, which must
								// happen on the UI thread, so the call is posted there.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showUpdateDialog(null);										
									}});
							}

							@Override
							public void downloadError(DataSet ds) {
							}

							@Override
							public void installReady(DataSet ds) {
							}

							@Override
							public void installFinished(DataSet ds) {
							}

							@Override
							public void installError(DataSet ds) {
							}

							@Override
							public void progress(double ds) {
							}
					    });
					} else {				
						// Products without a data set name are checked through the downloaded map
						// attributes instead.
						MapDataChecker mapDataChecker = new MapDataChecker();
						mapDataChecker.start();
					}
				}
			}
		}
	}
	
	/**
	 * On the data-server path the dialog has one OK button that opens the store page (store prefix
	 * plus package name); otherwise it asks Yes/No about downloading the map update.
	 */
	private void showUpdateDialog(final String dataVersion) {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(activity);
		
		if (checkDataServer) {
			builder.setMessage(activity.getString(R.string.map_new_data_app_update))
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					String appPackageName = activity.getPackageName();
					try {
						// Any exception from starting the view intent is swallowed, so the dialog
						// simply closes.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(ResourceManager.Instance().getAppStorePrefix() +appPackageName)));
					} catch (Exception anfe) {
					}
					
				}
			});
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
				    case DialogInterface.BUTTON_POSITIVE:			       
				    	Statistics.Instance().trackActivity("MapUpdate_yes");
			    	 	// Yes opens the map activity with the map_download extra;
			    	 	// FLAG_ACTIVITY_NO_HISTORY keeps that activity out of the back stack.
			    	 	Intent intent = new Intent( activity, MaptripApplication.getMapActivity());
			    		intent.putExtra("map_download", true);
		    		    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	                	activity.startActivity(intent);
		    		   	break;
				    case DialogInterface.BUTTON_NEGATIVE:
				       Statistics.Instance().trackActivity("MapUpdate_no");
				       // Turning this setting off makes the check in checkForNewMapData skip all
				       // later map update checks.
				       settingsManager.checkForMapUpdate(false);
				       break;
			        }
			    }
			};
		
			builder.setMessage(activity.getString(R.string.map_want_mapupdate))
			   .setPositiveButton(R.string.yes, dialogClickListener)
			   .setNegativeButton(R.string.no, dialogClickListener);
		}
				
		// Any exception from show is ignored and no dialog appears.
		try{
			builder.show();
		} catch (Exception npe) {
		}

	}
		
	private class DataServerChecker {
		
		private DownloadTask dl;
	
		public DataServerChecker () {
		
		}
		
		public void start() {
			if (activity.getString(R.string.server_dataserver_update) != null) {
				Log.i("DataServerChecker", "start");
				dl = new DownloadTask(new DownloadListener() {
	
					@Override
					public void downloadStarted() {						
					}
	
					@Override
					public void downloadProgress(long currentBytes, long maxBytes) {						
					}
	
					@Override
					public void downloadFinished(String httpResponse, Object data) {
						Log.i("DataServerChecker", "downloadFinished");
						// Only a finished download is examined; download errors are ignored, so a
						// failed request shows nothing.
						checkVersion(httpResponse);
					}
	
					@Override
					public void downloadError(int errorCode, Object data) {						
					}				
				});
				
				String url = activity.getString(R.string.server_dataserver_update);
				// The parameter is appended with "&", so the configured URL must already carry a
				// query string.
				url+= "&PROJECTNAME="+activity.getString(R.string.server_dataserver_update_projectname);
				Log.i("DataServerChecker", "start  url: "+url);

				dl.startDownload(null, url);
			}
		}
		
		/**
		 * Parse errors are swallowed, so the handler keeps whatever it read before the failure;
		 * with no version found nothing is shown.
		 */
		private void checkVersion(String http) {
			Log.d("DataServerChecker", "checkVersion http: "+http);
		    DataServerXmlHandler handler = new DataServerXmlHandler();
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				
				XMLReader xr = sp.getXMLReader();
				try {
					// Do not resolve external entities
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
	
				xr.setContentHandler(handler);
				StringReader sReader = new StringReader(http);
				xr.parse(new InputSource(sReader));
			} catch (Exception e) {
				// parse error
			}
		
			String version = handler.getLowestVersion();
			Log.i("DataServerChecker", "checkVersion version: "+version);
			// The version is parsed as an integer, so a non-numeric value makes parseInt throw out
			// of this method.
			if (version != null && Integer.parseInt(version) > DataServerLowestId) {
				showUpdateDialog(null);				
			}	        
		}
	}

	/**
	 * The finished callback fills minAppVersion and dataVersion, and isAppVersionSufficient and
	 * isNewMapAvailable read them afterwards, so they must only run after that assignment.
	 */
	private class MapDataChecker {
		
		String minAppVersion = null;
		String dataVersion = null;
	
		public MapDataChecker () {
		
		}
		
		public void start() {
			// Without an active product name no request is made and the check ends silently.
			final String productName = getProductName();
			if (productName != null) { 
				Log.i("MapDataChecker", "start");
			
			MapAttributesRetrieverListener lList = new MapAttributesRetrieverListener() {
					public void finished(MapAttributesRetriever returnedFromDownload) {
						minAppVersion = returnedFromDownload.getMinAppVersion();
						dataVersion = returnedFromDownload.getDataVersion();
						Log.i("MapDataChecker", "finished minAppVersion: "+minAppVersion+" dataVersion: "+dataVersion);
						long zipSize;
						try {
							// If the zip size cannot be read, the check ends without a dialog.
							zipSize = Long.valueOf(returnedFromDownload.getZipSize());
						} catch (Exception e) {
							// zip size is not available
							return;
						}	    	
						// A positive result means storage is short for the download; this case is
						// only logged and no dialog is shown.
						Long missingSpace = SystemManager.Instance().calcMissingSpace(false, 
								zipSize, 100000000L);
						if (missingSpace > 0) {
					    			Log.e("MapDataChecker", "finished missingSpace: "+missingSpace);
						} else {
					    	// Both versions must be present and non-empty before any comparison.
					    	if (minAppVersion != null && dataVersion != null && minAppVersion.length() != 0 && dataVersion.length() != 0) {
					    		// The new data version is stored in the settings before the dialog
					    		// shows, whatever the user answers.
					    		if (isAppVersionSufficient() && isNewMapAvailable() && dataVersion != null) {
						    		settingsManager.setNewDataVersion(dataVersion );						    		
									showUpdateDialog(dataVersion);
						    	}
					    	}
						}
					}

					public void downloadErrorOccured() {
					}
				};
					
				MapAttributesRetriever retriever = new MapAttributesRetriever(activity.getString(R.string.server_mapdownload), lList, productName);
	            retriever.update();
			}
		}
		
	    /**
	     * Compares component by component through compareVersionPart: min "3.10" against current
	     * "3.9" gives 10 > 9, so false. Extra components are ignored, so min "3.2.1" against
	     * current "3.2" counts as sufficient.
	     */
	    private boolean isAppVersionSufficient() {
	        boolean sufficient = true;
		    SystemManager sm = SystemManager.Instance();
		    String[] curAppChars = sm.getVersionName().split("\\.");
		    String[] minAppChars = minAppVersion.split("\\.");
		    for (int i=0; (i < curAppChars.length);i++) {
		        if (i == minAppChars.length) {
		            break;
		        }
		        int cmp = compareVersionPart(minAppChars[i], curAppChars[i]);
		        if (cmp > 0) {
		            sufficient = false;
		            break;
		        }
		        // A higher component of the current version decides
		        if (cmp < 0) {
		            break;
		        }
		    }
		    return sufficient;
	    }
	    
	    /**
	     * Trims and compares both parts as integers; if either is not a number, it falls back to
	     * string comparison, so "2b" against "10" is greater because '2' sorts after '1'.
	     */
	    private int compareVersionPart(String a, String b) {
	        try {
	            return Integer.valueOf(Integer.parseInt(a.trim())).compareTo(Integer.parseInt(b.trim()));
	        } catch (NumberFormatException e) {
	            return a.compareTo(b);
	        }
	    }

	    /**
	     * Any difference from the stored version counts as new, including a lower server version;
	     * a missing stored version also counts as new.
	     */
	    private boolean isNewMapAvailable() {
		    String oldDataVersion = settingsManager.getDataVersion();
		    return (oldDataVersion == null || oldDataVersion.compareTo(dataVersion) != 0);
	    }

	}
	
}
