package de.velravik.maptrip;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.location.iwLocationManagerGPS;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.gui.FragmentGalleryFullscreenDialog;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.UpgradeInfo;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.mti.MTIHandlerNavigation;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.ApiTest;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import java.util.ArrayList;

public class CompanionActivity extends RequestCompanionPermissionsActivity
implements ApiListener, ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener, RouteDataListener, NavigationStateListener, FollowMeStateListener,
GpsHelper.IGpsStateListner, BlitzerWarnerListener , ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener, HorizontListener, PlayServicesClientListener,IBluetoothReconfigureListener{

    private static int currentViewPagerIndex = 0;

    private double currentSpeedKmh = 0;
    public static int routeUpdateDialogCnt = 0;
    
    public AppVersion appVersion;
    private BezelSwipeViewPager viewPager;
    private CompanionPagerAdapter viewPagerAdapter;
    
    private TimeoutHandler showDelayedDispatcherHandler = null;
    private TimeoutHandler showDelayedEvacuationHandler = null;
    
    private DispatcherDlgFragment dispatcherDialog = null;
    private EvacuationDlgFragment evacuationDialog = null;
    private TrafficRerouteFragment trafficRerouteFragment = null;
    private EvacuateRouteFragment evacuateRouteFragment = null;
    
    private FragmentGalleryFullscreenDialog fragmentIntroGalleryDialog = null;
    
    public void openTrafficRerouteDialog(RouteComparison routeComparison) {
	if(routeComparison != null) {
	    // The counter is raised for every non-null comparison, whether a new dialog opens or the
	    // visible one is updated.
	    routeUpdateDialogCnt++;
	    final RouteComparison route = routeComparison;
	    Log.i("CompanionActivity", "openTrafficRerouteDialog");
	    // While the reroute dialog is visible, a new comparison only updates it on the UI thread
	    // instead of stacking a second dialog.
	    if (trafficRerouteFragment != null && trafficRerouteFragment.isVisible()) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			trafficRerouteFragment.setRouteComparison(route);    
		    }			
		});
	    }
	    else {
		// Pages are notified before a dialog with a map is shown.
		beforeOpeningMapDialog();
		trafficRerouteFragment = new TrafficRerouteFragment(route);
		trafficRerouteFragment.setCancelable(false);
		try {
		    // The dialog targets the current page if it shows a map, otherwise the map page.
		    CompanionFragment targetFragment = (CompanionFragment) viewPagerAdapter.getItem(currentViewPagerIndex);
		    if(!targetFragment.hasMap()) {
			targetFragment = (CompanionFragment)viewPagerAdapter.getItem(viewPagerAdapter.getItemIndex(FragmentType.MAPFRAGMENT));
		    }
		    trafficRerouteFragment.setTargetFragment(targetFragment, 1);
		    trafficRerouteFragment.show(getSupportFragmentManager(), "trafficreroute");
		    MTIHandlerNavigation.notifyNewRouteAvailable();
		}
		catch(Exception ex) {};
	    }
	}
    }
    
    public void openEvacuateRouteDialog() {
	    Log.i("CompanionActivity", "openEvacuateRouteDialog");
	    // Pages are notified before the evacuation route dialog with its map is shown.
	    beforeOpeningMapDialog();
	    evacuateRouteFragment = new EvacuateRouteFragment();
	    evacuateRouteFragment.setCancelable(false);
	    try {
		// The dialog targets the current page if it shows a map, otherwise the map page.
		CompanionFragment targetFragment = (CompanionFragment) viewPagerAdapter.getItem(currentViewPagerIndex);
		if(!targetFragment.hasMap()) {
		    targetFragment = (CompanionFragment)viewPagerAdapter.getItem(viewPagerAdapter.getItemIndex(FragmentType.MAPFRAGMENT));
		}
		evacuateRouteFragment.setTargetFragment(targetFragment, 1);
		evacuateRouteFragment.show(getSupportFragmentManager(), "evacuateroute");
		MTIHandlerNavigation.notifyNewRouteAvailable();
	    }
	    catch(Exception ex) {};
    }
    
    public void closeEvacuateRouteDialog() {
	Log.i("CompanionActivity", "closeEvacuationRouteDialog");
	if (evacuateRouteFragment != null) {
	    try {
		evacuateRouteFragment.dismiss();				
		// The reference is cleared only after a successful dismiss; if dismissing throws, it is
		// kept.
		evacuateRouteFragment = null;
	    } catch (Exception ex) { }
	}
    }
    
    public void closeDispatcherDialog() {
	Log.i("CompanionActivity", "closeDispatcherDialog");
	if (showDelayedDispatcherHandler != null) {
	    // Resetting the pending timer stops a dialog that is still waiting to appear from opening
	    // after the close.
	    showDelayedDispatcherHandler.reset();
	    showDelayedDispatcherHandler = null;
	}
	if(dispatcherDialog != null) {
	    try {
		dispatcherDialog.dismiss();
		dispatcherDialog = null;
	    } catch (Exception ex) {}
	}
	// The GUI is restored on all pages even when no dialog was open, undoing the hiding done
	// before the delayed open.
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    ((CompanionFragment)viewPagerAdapter.getItem(i)).setAllGuiElementsVisible(true);
	}
    }

    public void closeEvacuationDialog() {
	Log.i("CompanionActivity", "closeEvacuationDialog");
	// Resetting the pending timer stops an evacuation dialog that is still waiting to appear from
	// opening after the close.
	if (showDelayedEvacuationHandler != null) {
	    showDelayedEvacuationHandler.reset();
	    showDelayedEvacuationHandler = null;
	}
	if(evacuationDialog != null) {
	    try {
		evacuationDialog.dismiss();
		evacuationDialog = null;
	    } catch (Exception ex) {}
	}
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    ((CompanionFragment)viewPagerAdapter.getItem(i)).setAllGuiElementsVisible(true);
	}
    }		

    public void openHorizontWarningDialog(HorizontWaypoint wpt) {		
	    if(!MySpinHelper.Instance().isConnected()) {
		HorizontWarningDlgFragment horizontDlg = new HorizontWarningDlgFragment(wpt);
		try {
		    horizontDlg.show(getSupportFragmentManager(), "horizontwarning");
		}
		catch(Exception ex) {}
	    }
    }	


    private boolean isGpsTimestampLicenseCheck = false;

    public void openAppTourDialog() {
	if(!AppSettingsManager.Instance().isShowIntroTour() && !MySpinHelper.Instance().isConnected()) {
	    ArrayList<String> tourList = new ArrayList<String>();
	    tourList.add("tour_1");
	    tourList.add("tour_2");
	    tourList.add("tour_3");
	    tourList.add("tour_4");
	    tourList.add("tour_5");
	    tourList.add("tour_6");
	    tourList.add("tour_7");
	    tourList.add("tour_8");
	    tourList.add("tour_9");

	    ArrayList<Integer> tourListResId = new ArrayList<Integer>();
	    for(String s:tourList) {
		int id = ResourceManager.getResourceIdByName(getPackageName(), "layout", s);
		// Layouts not found in the package (id -1) are skipped; if none exist, no tour is shown
		// and the flag is left unset.
		if(id != -1)
		    tourListResId.add(id);
	    }
	
	    if(tourListResId.size() == 0)
		return;
	    
	    fragmentIntroGalleryDialog =  new FragmentGalleryFullscreenDialog(tourListResId, 0);
	    try {
		    fragmentIntroGalleryDialog.show(getSupportFragmentManager(), "tour");
	    }
	    catch(Exception ex) {
		return;
	    }
	    // The tour flag is set only after the dialog was shown, so a failed show is retried on a
	    // later call.
	    AppSettingsManager.Instance().setShowIntroTour(true);
	}
    }	

    //upgrade hints (blitzer, traffic, fuel)
    public boolean openUpgradeDialog(UpgradeInfo info) {
	boolean res = false;
	String text_1 = null;
	String text_2 = null;
	NaviProduct product = ProductManager.Instance().getActiveProduct();
	// The dialog is offered only for an unpurchased or default product, outside a connected mySPIN
	// session, and when both the resource manager and the dialog class allow it for this info.
	if(product != null && !MySpinHelper.Instance().isConnected() && ResourceManager.Instance().showUpgradeDialog() && (!product.isPurchased() || product.isDefaultProduct()) && UpgradeDlgFragment.shouldOpenDialog(info)) {
	    int testPeriodDays = product.getTestPeriodRemainingDays();
	    // A remaining test period of zero days is shown as one day, so the last day still uses the
	    // test texts; only a negative value selects the purchase texts.
	    if(testPeriodDays == 0)
		testPeriodDays = 1;
	    if(testPeriodDays > 0) {
		switch(info) {
		case BLITZER_TEST:
		    text_1 = getString(R.string.upgrade_info_days, testPeriodDays);
		    text_2 = getString(R.string.upgrade_info_blitzer_test);
		    break;
		case TRAFFIC_TEST:
		    text_1 = getString(R.string.upgrade_info_days, testPeriodDays);
		    text_2 = getString(R.string.upgrade_info_traffic_test);
		    break;
		case FUEL_TEST:
		    text_1 = getString(R.string.upgrade_info_days, testPeriodDays);
		    text_2 = getString(R.string.upgrade_info_fuel_test);
		    break;
		default:
		    break;
		}
	    }
	    else {
		switch(info) {
		case BLITZER:
		    text_1 = getString(R.string.upgrade_info_blitzer_1);
		    text_2 = getString(R.string.upgrade_info_blitzer_2);
		    break;
		case TRAFFIC:
		    text_1 = getString(R.string.upgrade_info_traffic_1);
		    text_2 = getString(R.string.upgrade_info_traffic_2);
		    break;
		case FUEL:
		    text_1 = getString(R.string.upgrade_info_fuel_1);
		    text_2 = getString(R.string.upgrade_info_fuel_2);
		    break;
		default:
		    break;
		}
	    }

	    // Only the enum values matched in the chosen branch set a text; any other value leaves the
	    // text null, no dialog is shown and false is returned.
	    if(text_1 != null) {
		UpgradeDlgFragment dlg = new UpgradeDlgFragment(info, text_1, text_2);
		try {
		    dlg.show(getSupportFragmentManager(), "upgradeinfo");
		    res = true;
		}
		catch(Exception ex) {}
	    }
	}
	return res;
    }	

    public void openDispatcherDialog() {
	Log.d("CompanionActivity", "openDispatcherDialog");
	if(!FeatureManager.Instance().hasFeature(Feature.DISPATCHER)) {
	    Log.d("CompanionActivity", "openDispatcherDialog no feature");
	    return;
	}
	if(MySpinHelper.Instance().isConnected()) {
	    return;
	}
	if(AppSettingsManager.Instance().isCallingApp()) {
	    Log.d("CompanionActivity", "openDispatcherDialog is calling app");
	    return;
	}
	if(!AppSettingsManager.Instance().isDispatcherEnabled()) {
	    Log.d("CompanionActivity", "openDispatcherDialog no dispatcher enabled");
	    return;
	}
	if(AppConfigManager.Instance().hasConfig(AppConfig.NODISPATCHER)) {
	    Log.d("CompanionActivity", "openDispatcherDialog no dispatcher appconfig");
	    return;
	}
	if(MTI.isEnabled()) {
	    Log.d("CompanionActivity", "openDispatcherDialog mti enabled");
	    return;
	}
	if(GpsHelper.isFollowmeRecording()) {
	    Log.d("CompanionActivity", "openDispatcherDialog followme rec");
	    return;
	}
	// A pending delayed open blocks a second one, so repeated calls while the GUI is hiding cannot
	// queue several dispatcher dialogs.
	if(showDelayedDispatcherHandler != null) {
	    Log.d("CompanionActivity", "openDispatcherDialog showDelayedDispatcherHandler");
	    return;
	}
	// While the intro tour dialog reference is set, the dispatcher dialog is not opened.
	if(fragmentIntroGalleryDialog != null) { 
	    Log.d("CompanionActivity", "openDispatcherDialog fragmentIntroGalleryDialog");
	    return; 
	}
	
	Log.i("CompanionActivity", "openDispatcher");
	
	//fullscreen map: only toggle the GUI of the active fragment
	if(AppSettingsManager.Instance().isDevFullscreenMap()) {
	    CompanionFragment fragment = (CompanionFragment)viewPagerAdapter.getActiveFragment(viewPager);
	    if(fragment != null) {
		fragment.setAllGuiElementsVisible(fragment.isGuiVisible() ? false:true);
	    }
	}
	else {
	    //hide the GUI first, then show the dialog delayed
	    for(int i=0; i<viewPagerAdapter.getCount(); i++) {
		((CompanionFragment)viewPagerAdapter.getItem(i)).setAllGuiElementsVisible(false);
	    }
	    showDelayedDispatcherHandler = new TimeoutHandler(new TimeoutHandlerListener() {			
		@Override
		public void timeout() {
		    // The handler reference is cleared first so a later call can schedule again, and so
		    // closeDispatcherDialog no longer resets a timer that has already fired.
		    showDelayedDispatcherHandler = null;
		    boolean openingDispatcherError = false;
		    dispatcherDialog = new DispatcherDlgFragment();
		    dispatcherDialog.setCancelable(false);
		    try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Any dialog left under the same tag is removed in the same transaction, so at most
			// one dispatcher dialog is shown.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dispatcherdialog");
			if (prev != null) {
			    ft.remove(prev);
			}
			ft.addToBackStack(null);

			dispatcherDialog.show(ft, "dispatcherdialog");
		    }

		    catch(Exception ex) {
			openingDispatcherError = true;
		    }
		    // If showing fails, the GUI hidden before the delay is made visible again; otherwise
		    // the pages would stay hidden.
		    if(openingDispatcherError) {
			for(int i=0; i<viewPagerAdapter.getCount(); i++) {
			    ((CompanionFragment)viewPagerAdapter.getItem(i)).setAllGuiElementsVisible(true);
			}
		    }			
		}
	    });
	    FragmentType t = viewPagerAdapter.getItemType(viewPager.getCurrentItem());
	    // The traffic page waits 1200 ms, other pages 700 ms, before the dialog appears after the
	    // GUI was hidden.
	    showDelayedDispatcherHandler.start(t == FragmentType.TRAFFICFRAGMENT ? 1200 : 700);
	}
    }

    public void openEvacuationDialog() {
	Log.d("CompanionActivity", "openEvacuationDialog");
	if(!FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
	    Log.d("CompanionActivity", "openEvacuationDialog no feature");
	    return;
	}
	// Unlike the dispatcher dialog, evacuation skips only the calling app case and ignores mySPIN,
	// MTI and follow me recording.
	if(!AppSettingsManager.Instance().isCallingApp()) {
	    if(showDelayedEvacuationHandler != null) {
		Log.d("CompanionActivity", "openEvacuationDialog showDelayedEvacuationHandler");
		return;
	    }
	    // While the intro tour dialog reference is set, the evacuation dialog is not opened.
	    if(fragmentIntroGalleryDialog != null) { 
		Log.d("CompanionActivity", "openEvacuationDialog fragmentIntroGalleryDialog");
		return; 
	    }
	
	    Log.i("CompanionActivity", "openEvacuation");
	
	    //hide the GUI first, then show the dialog delayed
	    for(int i=0; i<viewPagerAdapter.getCount(); i++) {
		((CompanionFragment)viewPagerAdapter.getItem(i)).setAllGuiElementsVisible(false);
	    }
	    showDelayedEvacuationHandler = new TimeoutHandler(new TimeoutHandlerListener() {			
		@Override
		public void timeout() {
		    // The handler reference is cleared first so a later call can schedule again, and so
		    // closeEvacuationDialog no longer resets a timer that has already fired.
		    showDelayedEvacuationHandler = null;
		    boolean openingEvacuationError = false;
		    evacuationDialog = new EvacuationDlgFragment();
		    evacuationDialog.setCancelable(false);
		    try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("Evacuationdialog");
			if (prev != null) {
			    ft.remove(prev);
			}
			ft.addToBackStack(null);

			evacuationDialog.show(ft, "Evacuationdialog");
		    }

		    catch(Exception ex) {
			openingEvacuationError = true;
		    }
		    // If showing fails, the GUI hidden before the delay is made visible again.
		    if(openingEvacuationError) {
			for(int i=0; i<viewPagerAdapter.getCount(); i++) {
			    ((CompanionFragment)viewPagerAdapter.getItem(i)).setAllGuiElementsVisible(true);
			}
		    }			
		}
	    });
	    FragmentType t = viewPagerAdapter.getItemType(viewPager.getCurrentItem());
	    // Same delay rule as the dispatcher dialog: 1200 ms on the traffic page, 700 ms otherwise.
	    showDelayedEvacuationHandler.start(t == FragmentType.TRAFFICFRAGMENT ? 1200 : 700);
	}
	else {
	    Log.d("CompanionActivity", "openEvacuationDialog is calling app");
	}
    }
    
    public void openCameraReportDialog() {
	if (!MySpinHelper.Instance().isConnected()) {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
		ft.remove(prev);
	    }
	    ft.addToBackStack(null);

	    CameraReportDlgFragment newFragment = new CameraReportDlgFragment();
	    // The dialog receives the last speed in km/h taken from a GPS fix.
	    newFragment.setCurrentSpeed(currentSpeedKmh);
	    newFragment.setCancelable(false);
	    try {					
		newFragment.show(ft, "dialog");
	    } catch (Exception ex) {
		return;
	    };
	}
    }

    public void openMenu() {
        Intent intent = new Intent(CompanionActivity.this, MenuActivity.class);
        // The eHorizon version opens the horizon list instead of the menu.
        if(appVersion == AppVersion.MAPTRIP_EHORIZON) {
            intent = new Intent(CompanionActivity.this, HorizontListActivity.class);
        }
        startActivity(intent);
    }

    private void beforeOpeningMapDialog() {
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    ((CompanionFragment)viewPagerAdapter.getItem(i)).onBeforeDialogWithMapIsOpened();
	}
    }

    /*
     * Maptrip internal speed warner
     */
    @Override
    public void onSpeedWarningAcoustic(boolean startSound, AssetFileDescriptor afd) {
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    ((CompanionFragment)viewPagerAdapter.getItem(i)).onSpeedWarningAcoustic(startSound, afd);
	}
    }
    
    @Override
    public void onVehicleWarningAcoustic(boolean startSound, AssetFileDescriptor afd) {
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    ((CompanionFragment)viewPagerAdapter.getItem(i)).onVehicleWarningAcoustic(startSound, afd);
	}
    }	
    
    @Override
    public void onVehicleWarning(boolean showWarningDialog, boolean dismissWarningDialog, VehicleWarningType warning, double value){
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    ((CompanionFragment)viewPagerAdapter.getItem(i)).onVehicleWarning(showWarningDialog, dismissWarningDialog, warning, value);
	}
    }

    /*
     * Callback from our internal class instance to warn if the speed limit is exceeded
     */
    @Override
    public void onSpeedWarning(boolean isWarning, boolean isBlinking, double currentSpeed, double limitSpeed) {
	// Null checks here allow speed warnings to arrive before the pager adapter or its pages exist.
	if (viewPagerAdapter != null) {
	    for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
		if (viewPagerAdapter.getItem(i) != null) {
		    ((CompanionFragment)viewPagerAdapter.getItem(i)).onSpeedWarning(isWarning, isBlinking, currentSpeed, limitSpeed);
		}
	    }
	}
    }
    public boolean isSpeeding(){
    	return SpeedWarner.Instance().isSpeeding();
    }
    /**
     * Sets the map speed limit of the speed warner.
     * @param limit the speed limit
     */
    public void setSpeedLimit(double limit){
    	SpeedWarner.Instance().setMapSpeedlimit(limit);
    }

    @Override
    public void statusChanged(int status, Bundle extra) {	}

    @Override
    public void newGPSLocation(final Location location) {  
	// Simulated guidance ignores real positions entirely, so no speed warning, statistics or
	// fragment update is driven by the device GPS while simulating.
	if(location == null || RouteGuidanceManager.Instance().isSimulation())
	    return;

	Log.v("CompanionActivity", "newGPSLocation " + location);

	// A fix counts as good only when accuracy is in [0, 50) metres; a negative accuracy is
	// rejected as well as a coarse one, so only such fixes update the shared navigation data and
	// can trigger the license check.
	boolean goodGPSPosition = (location.getAccuracy() < 50.0f && location.getAccuracy() >= 0.0f);	
	//speed and bearing are only taken from non-network providers
	if(goodGPSPosition) {
	    if(!iwLocationManagerGPS.isNetworkProvider(location)) {
		NavigationData.updateSpeed(location.getSpeed());
		NavigationData.updateBearing(location.getBearing());				
	    }
	    NavigationData.updateLocation(location);

	    //check the license once with the current GPS position, except for VNAVI
	    if(!isGpsTimestampLicenseCheck && appVersion != AppVersion.VNAVI) {
		// The flag is set before the check runs, so the license check with a GPS position happens
		// at most once per activity instance, even if the check itself fails.
		isGpsTimestampLicenseCheck = true;
		checkLicenseWithCurrentGps(location);
	    }
	}

	if(AppSettingsManager.Instance().isDevTestRouting()) {
	    ApiTest.doRoutingTest();
	}

	// Speed warnings, speed camera speed, statistics and fuel stop detection run for every
	// non-network fix that has a speed, even when the accuracy check above failed.
	if(!iwLocationManagerGPS.isNetworkProvider(location) && location.hasSpeed()) {
	    float speedms = location.getSpeed();
	    // GPS speed is in metres per second; multiplying by 3.6 gives km/h, e.g. 25 m/s becomes 90
	    // km/h.
	    float speedkmh = (float) (speedms*3.6);

	    SpeedWarner.Instance().doSpeedWarning(speedkmh);
	    BlitzerWarner.Instance().setCurrentSpeed(speedkmh);

	    setCurrentSpeed(speedkmh);

	    MaptripStatisticsManager.Instance().updateLocation(location);

	    try {
		detectAndReportFuelStop(speedkmh);
	    } catch(Exception ex) {
		;
	    }
	}

	// Every page of the pager receives the location, not only the visible one, so hidden pages
	// stay current when swiped to.
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    if(viewPagerAdapter.getItem(i) != null) {
		((CompanionFragment)viewPagerAdapter.getItem(i)).apiGPSLocation(location);
	    }
	}
    }

    @Override
    public void gpsEnabled() { 	}

    @Override
    public void gpsDisabled() {   }

    @Override
    public void gpsFix(boolean available) {
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    if(viewPagerAdapter.getItem(i) != null) {
		((CompanionFragment)viewPagerAdapter.getItem(i)).apiGPSFix(available);
	    }
	}
    }
}
