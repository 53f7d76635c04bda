package de.velravik.maptrip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.location.iwLocationManager;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.external.hockeyapp.BreakpadUploader;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.gui.FontTextView;
import de.velravik.gui.FragmentGalleryFullscreenDialog;
import de.velravik.gui.iwImageView;
import de.velravik.gui.iwLinearLayout;
import de.velravik.gui.iwRelativeLayout;
import de.velravik.http.DownloadTask;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.ProjectionHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.UpgradeInfo;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptripapplib.R;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.SoundHelper;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener, ViewPager.OnPageChangeListener,SpeedWarnerListener, VehicleWarnerListener,
        RouteDataListener, NavigationStateListener,FollowMeStateListener,GpsHelper.IGpsStateListner ,BlitzerWarnerListener, ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener,
        IDialogFragmentListener,HorizontListener,PlayServicesClientListener,IBluetoothReconfigureListener {


	private static int currentViewPagerIndex=0;
	private BezelSwipeViewPager viewPager;
	private CompanionPagerAdapter viewPagerAdapter;
	
	private static boolean isMapSwitchingActive=false;
	private TimeoutHandler hideViewPagerArrowsHandler=null;

	
	

	private double savingPerLiterOnFuelstop=0;
	private double originalPricePerLiter=0;
	private String fuelstationbrand="";
	
	private static Waypoint fuelstopWpt=null;
	
	private static boolean useAlternativeTheme=false;
	private static int blitzerCnt=-1;
	
	/**
	 * Starts at -1, so the first slow sample after start already exceeds the 5 minute wait unless
	 * a faster sample has set it first.
	 */
	private static long timestampStopped=-1;
	private BreakpadUploader breakpad;
	
	private DispatcherDlgFragment dispatcherDialog = null;
	private EvacuationDlgFragment evacuationDialog = null;
	
	private FragmentGalleryFullscreenDialog fragmentIntroGalleryDialog = null;
	
	
	private void updateLayoutElements (){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				FontTextView.useAlternativeTextColor(CompanionActivity.this, useAlternativeTheme);
				iwLinearLayout.useAlternativeBackground(CompanionActivity.this,useAlternativeTheme);
				iwRelativeLayout.useAlternativeBackground(CompanionActivity.this,useAlternativeTheme);	
				iwImageView.useAlternativeSrc(CompanionActivity.this, useAlternativeTheme);
				
			}});
		
	}
	
	@Override
	public void onDismissDialogFragment(int dialogID) {
		Log.i(CompanionActivity.class.getSimpleName(), "onDismissDialogFragment " + dialogID);
		if (dialogID == 10004) {
			// With no reference held, the dialog is looked up by tag. If it is not found there is
			// nothing to dismiss, and the method returns before the fragments are notified.
			if (dispatcherDialog == null) {	    		 
				dispatcherDialog = (DispatcherDlgFragment) getSupportFragmentManager().findFragmentByTag("dispatcherdialog");
				if(dispatcherDialog == null){ 
					return;
				}
				
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            ft.remove(dispatcherDialog);
			}
	    	 
	    	 // Dropping the reference allows a new dispatcher dialog, and the pager content and
	    	 // arrows that the dialog hid are shown again.
	    	 if (dispatcherDialog != null) {
	    		 dispatcherDialog = null;
	    		 for (int i=0;i<viewPagerAdapter.getCount();++i) {
	    			 viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
	    		 }
	    		 showAndDisableViewPagerArrows(currentViewPagerIndex);
	    	 }
		} else if(dialogID == 10001) {
			
			continueNavigationAfterFuelstationReached();
			RankingServerHandler.Instance().sendDirect();
			//Kurze Zeit warten und dann upgrade Dialog anzeigen
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable (){
				public void run (){
					CompanionActivity.this.openUpgradeDialog(UpgradeInfo.FUEL_TEST);
				}
			}, 2000);
			
		} else if (dialogID == 10007) {
			fragmentIntroGalleryDialog = null;
			openDispatcherDialog();
		} else if (dialogID == 10008) {
						
			boolean blitzerUpDialog = openUpgradeDialog(UpgradeInfo.BLITZER_TEST);
			if (!blitzerUpDialog) {
				// The regular upgrade dialog opens only when the test dialog did not open and the
				// counter is a multiple of 10. With the initial -1, -1 % 10 is -1 in Java, so
				// nothing opens.
				if (blitzerCnt%10==0) {
					openUpgradeDialog(UpgradeInfo.BLITZER);
				}
			}
			
		} else if(dialogID == 10009){
			if (evacuationDialog == null) {	    		 
				evacuationDialog = (EvacuationDlgFragment) getSupportFragmentManager().findFragmentByTag("Evacuationdialog");
				if(evacuationDialog == null){ 
					return;
				}
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            ft.remove(evacuationDialog);
			}
	    	 
	    	 // Same handling as for the dispatcher dialog, looked up under the tag
	    	 // "Evacuationdialog".
	    	 if (evacuationDialog != null) {
	    		 evacuationDialog = null;
	    		 for (int i=0;i<viewPagerAdapter.getCount();++i) {
	    			 viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
	    		 }
	    		 showAndDisableViewPagerArrows(currentViewPagerIndex);
	    	 }
		}
		// Every pager fragment is told about every dismissal, including the ones handled above.
		for (int i=0;i<viewPagerAdapter.getCount();++i) {
			viewPagerAdapter.getItem(i).onDismissDialogFragment(dialogID);
		}
	}
	@Override
	public void onSendMessageFromFragment (int dialogID,String msg) {
		if (msg.equals("evacuate")) {
			openEvacuateRouteDialogAndStartEvacuation();
		}
	}
	
	public void openEvacuateRouteDialogAndStartEvacuation() {
		ItineraryHelper.deleteTemporaryItinerary();
		openEvacuateRouteDialog();
	}
	
    private boolean isMapSwitchingActive() {
    	if (viewPager==null) return false;
    	return viewPager.isViewPagerActive() || CompanionFragment.isDialogWithMapActive() || isMapSwitchingActive;
    }
    public void setActiveFragment(final FragmentType fragment) {
    	if (viewPager==null) return;
    	Log.i(CompanionActivity.class.getSimpleName(), "setActiveFragment " + fragment + " viewpageractive " +  viewPager.isViewPagerActive() + " isDialogWithMapActive " + CompanionFragment.isDialogWithMapActive());
    	// Page changes are ignored while the user swipes, while a dialog shows the map, or while
    	// map switching runs, so they do not fight each other.
    	if (viewPager.isViewPagerActive() || CompanionFragment.isDialogWithMapActive() || isMapSwitchingActive)return;

    	// The switch is posted to the pager's queue. The conditions above are checked only when
    	// this method is called, not when the posted code runs.
    	viewPager.post(new Runnable() {			
			@Override
			public void run() {
				int index = viewPagerAdapter.getItemIndex(fragment);
		    	// -1 means the adapter has no page for this fragment type.
		    	if (index==-1) return;
		    	if (currentViewPagerIndex!=index) {
				    Log.i(CompanionActivity.class.getSimpleName(), "setActiveFragment " + String.valueOf(fragment));
				    // Every fragment gets onStartScrolling before the page changes, then the new
				    // page is announced, and only after that is the stored index updated.
				    for (int i=0;i<viewPagerAdapter.getCount();++i) {
				    	IViewpagerFragmentLifecycle fragmentToNotify = viewPagerAdapter.getItem(i);
			        	  fragmentToNotify.onStartScrolling();
				    }            
				    viewPager.setCurrentItem(index);
				    notifyFragmentSelected(index);
				    currentViewPagerIndex = index;
		    	}
			}
		});

	}

	private void hideViewPagerArrows() {
		View arrowright = (View)findViewById(R.id.viewpager_arrow_right);
		if (arrowright!=null) {
			arrowright.setVisibility(View.GONE);
		}
		View arrowleft = (View)findViewById(R.id.viewpager_arrow_left);
		if (arrowleft!=null) {
			arrowleft.setVisibility(View.GONE);
		}			
		
	}
	private void showAndDisableViewPagerArrows(int newPosition) {
		// Resetting the pending timeout keeps an earlier hide animation from fading the arrows
		// that are about to be shown.
		if (hideViewPagerArrowsHandler!=null) {
			hideViewPagerArrowsHandler.reset();
		}
		final int maxIndex = viewPagerAdapter.getCount()-1;
		// With a single page, with route guidance, or while a follow-me recording runs, the arrows
		// stay hidden.
		if (maxIndex<1 || FollowMeController.Instance().isRouteGuidanceActive() || GpsHelper.isFollowmeRecording()) {
			hideViewPagerArrows();
			return;
		}
		// Example with 3 pages (maxIndex 2): on page 0 only the right arrow shows, on page 1 both
		// show, on page 2 only the left arrow shows.
		final boolean rightVisible = newPosition<maxIndex;
		final boolean leftVisible = newPosition>0;
		Log.i(CompanionActivity.class.getSimpleName(), "showAndDisableViewPagerArrows " + newPosition + " leftVisible " + leftVisible + " rightVisible " + rightVisible);

		final View arrowright = (View)findViewById(R.id.viewpager_arrow_right);
		final View arrowleft = (View)findViewById(R.id.viewpager_arrow_left);
		if (arrowright==null || arrowleft==null) return;
		int animationTime = 200;
		if (android.os.Build.VERSION.SDK_INT>=11) {
			// Earlier hide animations may have left the arrows slid out sideways, so they are
			// moved back before the fade-in.
			arrowright.setTranslationX(0);
			arrowleft.setTranslationX(0);
			ObjectAnimator rightanim = ObjectAnimator.ofFloat(arrowright, View.ALPHA, 0,1);
			rightanim.setDuration(animationTime);
			ObjectAnimator leftanim = ObjectAnimator.ofFloat(arrowleft, View.ALPHA, 0,1);
			leftanim.setDuration(animationTime);
			AnimatorSet set = new AnimatorSet();            
            if (leftVisible) set.play(leftanim);
            if (rightVisible) set.play(rightanim); 
            set.addListener(new Animator.AnimatorListener() {				
				@Override
				public void onAnimationStart(Animator animation) {
					// Visibility is set when the fade-in starts, so an arrow that is not needed
					// stays GONE even though its animator is not played.
					arrowright.setVisibility((rightVisible) ? View.VISIBLE : View.GONE);
					arrowleft.setVisibility((leftVisible) ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			set.start();
            
		} else {
			arrowright.setVisibility((rightVisible) ? View.VISIBLE : View.GONE);
			arrowleft.setVisibility((leftVisible) ? View.VISIBLE : View.GONE);
		}
		hideViewPagerArrowsHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				if (android.os.Build.VERSION.SDK_INT>=11) {
					int animationTime = 700;
					
					ObjectAnimator rightanim = ObjectAnimator.ofFloat(arrowright, View.ALPHA, 1,0);
					rightanim.setDuration(animationTime);
					// The arrows fade out over 700 ms while sliding out by their own width, the
					// right one to the right and the left one to the left.
					ObjectAnimator right2anim = ObjectAnimator.ofFloat(arrowright, View.TRANSLATION_X, 0, arrowright.getWidth());
					right2anim.setDuration(animationTime);
					ObjectAnimator leftanim = ObjectAnimator.ofFloat(arrowleft, View.ALPHA, 1,0);
					leftanim.setDuration(animationTime);
					ObjectAnimator left2anim = ObjectAnimator.ofFloat(arrowleft, View.TRANSLATION_X, 0, -arrowleft.getWidth());					
					left2anim.setDuration(animationTime);
					AnimatorSet set = new AnimatorSet();                    
		            if (leftVisible) {
		            	set.play(leftanim);
		            	set.play(left2anim);
		            }
		            if (rightVisible) {
		            	set.play(rightanim);
		            	set.play(right2anim);
		            } 
		            set.addListener(new Animator.AnimatorListener() {				
						@Override
						public void onAnimationStart(Animator animation) {}
						
						@Override
						public void onAnimationRepeat(Animator animation) {}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							arrowright.setVisibility(View.GONE);
							arrowleft.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {}
					});
		            set.start();
				} else {
					arrowright.setVisibility(View.GONE);
					arrowleft.setVisibility(View.GONE);
				}
				
			}
		});
		// The arrows stay visible for 2000 ms before the hide animation runs.
		hideViewPagerArrowsHandler.start(2000);
		
	}
	
	private void showFuelsaverDialog() {
		if (FeatureManager.Instance().hasFeature(Feature.FUEL_SAVER)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    Fragment prev = getSupportFragmentManager().findFragmentByTag("fuelsaverdialog");
		    if (prev != null) {
		        ft.remove(prev);
		    }
		    // Any dialog still shown under the same tag is removed first, so only one fuel saver
		    // dialog exists at a time.
		    ft.addToBackStack(null);
	
		    FuelsaverDlgFragment fscdf = new FuelsaverDlgFragment();
		    fscdf.setCancelable(false);
	
		    fscdf.setSavingPerLiter(savingPerLiterOnFuelstop);
		    fscdf.setOriginalPricePerLiter(originalPricePerLiter);
		    fscdf.setFueltype(AppSettingsManager.Instance().getPreferredFueltype().toString());
		    fscdf.setFuelsationBrand(fuelstationbrand);
		    // Any exception from show() is dropped, so when showing is not possible the dialog
		    // silently stays closed.
		    try {
		    	fscdf.show(ft, "fuelsaverdialog");
		    } catch (Exception e) {
		    }
		}
	}
	
	public void showTestFuelsaverDialog () {
		savingPerLiterOnFuelstop=0.04;
	    originalPricePerLiter=1.089;
	    fuelstationbrand="Minol";
	    showFuelsaverDialog();
	}

    
	@Override
	public void connectionStatusPlayServices(boolean connected) {
		
	}
	
	
	private void checkUploadBreakpadFiles() {
		// Crash dumps are uploaded only over Wi-Fi, unless the SENDDUMP config is set. The
		// uploader is created once and reused.
		if (SystemManager.Instance().isWifiConnected() || AppConfigManager.Instance().hasConfig(AppConfig.SENDDUMP)) {
			if (breakpad==null) {
				breakpad=new BreakpadUploader();
			}
			if (breakpad.checkDumpFilesAvailable(ApiHelper.getUserDataPath())) {
				breakpad.doUpload();
			}
		}
	}

	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request codes 3 and 6 are passed on to the pager fragments. Other codes are
		// ignored.
		if(requestCode == 3 || requestCode == 6) {
	           for (int i=0;i<viewPagerAdapter.getCount();++i) {
	            	viewPagerAdapter.getItem(i).onRequestPermissionsResult(requestCode,permissions,grantResults);
	            }      
		}
	}
	

	public void onClickButtonBlaulichtRoute() {
		// Toggle: a positive radius switches the mode off by setting it to 0, and a radius of 0
		// switches it on with the length from the settings.
		boolean b = Navigation.getRouteRecklessRadiusMeters()>0;
		if (b) {
			Navigation.setRouteRecklessRadiusMeters(0);			
		} else {
			Navigation.setRouteRecklessRadiusMeters(  AppSettingsManager.Instance().getRecklessRoutingLength());
		}
	}
	

	
	
	private void detectAndReportFuelStop(float speedkmh) {
		if (fuelstopWpt==null) return;
		final long timeFuelstationStopWaitMs=300000; //5min
		final double fuelstationInRadiusMeter=500;
		long curTime=System.currentTimeMillis();
		if (speedkmh>4) {
			timestampStopped=curTime;
		} else {
			// The vehicle must have stayed at or below 4 km/h for more than 300000 ms (5 min)
			// before a report is sent. Every sample above 4 km/h moves the stop timestamp forward
			// and restarts the wait.
			if (curTime-timestampStopped>timeFuelstationStopWaitMs) { //parked the car for some minutes before reporting
				Position curWGS84=PositionHelper.getCurrentGpsPositionWgsProj();
				Position fuelWGS84=ProjectionHelper.getWGS84FromMercator(fuelstopWpt.getPosition());
				double distance=PositionHelper.getWGS84Distance(fuelWGS84, curWGS84);
				// A report goes out only within 500 m of the stop waypoint and at a distance above
				// 0. A zero distance never counts as arrived.
				if (distance<fuelstationInRadiusMeter && distance>0 && FeatureManager.Instance().hasFeature(Feature.REPORT_FUELSTATIONS)) {
					String fuelstationId=UserAttributeHelper.getString(fuelstopWpt, "id");
					StringBuffer buf=new StringBuffer(this.getString(R.string.server_fuel_approach));					
					buf.append("?id="+fuelstationId);
					buf.append("&fuellat="+fuelWGS84.getLatitude());
					buf.append("&fuellon="+fuelWGS84.getLongitude());
					buf.append("&lat="+curWGS84.getLatitude());
					buf.append("&lon="+curWGS84.getLongitude());
					buf.append("&distance="+distance);
					DownloadTask dl=new DownloadTask(null);
					dl.startDownload(buf.toString());
					// Clearing the waypoint makes the method return at once from now on, so each
					// fuel stop is reported at most once.
					fuelstopWpt=null;
				} else {
					// When the stop is too far away or reporting is not enabled, the 5 minute wait
					// starts over instead of being checked again on every sample.
					timestampStopped=curTime;
				}
			}			
		}
	}
	private static class NmeaReceiver implements GpsStatus.NmeaListener {
		private BufferedWriter bufWriter;
		
		/**
		 * Open failures are dropped. The writer then stays null and every NMEA chunk is ignored.
		 */
		public void open(String filename) {
			try {
				FileWriter writer = new FileWriter(filename);
				bufWriter = new BufferedWriter(writer);
			} catch (IOException e) {
			}
		}
		public void close() {
			if (bufWriter!=null) {
				try {
					bufWriter.close();
				} catch (IOException e) {
				}
				bufWriter = null;
			}
		}
		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			if (bufWriter!=null) {
				// Only the first "$GPRMC" sentence in the chunk is written, cut off before the
				// next "$". Without a following "$" the end index is length-1, so the last
				// character of the chunk (typically the line break) is dropped.
				final int rmcPos = nmea.indexOf("$GPRMC");
				if (rmcPos>=0) {
					int nextPos = nmea.indexOf("$", rmcPos+1);
					// If "$GPRMC" is at the very end of the chunk, the end index falls below the
					// start index and substring throws.
					if (nextPos==-1)nextPos = nmea.length()-1;
					String rmcString = nmea.substring(rmcPos, nextPos);				
					try {
						bufWriter.write(rmcString);
					} catch (IOException e) {
					}
				}
			}		
		}
	}
	
	public class MaptripBroadcastReceiver extends BroadcastReceiver {
		public boolean isRegistered = false;
		@Override
		public void onReceive (Context context,Intent intent) {
			Log.i(MaptripBroadcastReceiver.class.getSimpleName(), "context " + context + " intent " + intent);

			if (intent!=null) {
				Bundle extras = intent.getExtras();
				String intentAction = intent.getAction();
				Log.i(MaptripBroadcastReceiver.class.getSimpleName(), "action " + intentAction);
				// getAction() can return null, and a null action makes this equals call throw.
				if(intentAction.equals(Intent.ACTION_TIME_TICK)){
					Calendar cal = Calendar.getInstance();
					MaptripStatisticsManager.Instance().updateDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
				}
				if (intentAction.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
						SoundHelper.showDebugToast("BroadcastRcvr, becoming noisy");
					}
				}
				if (intentAction.equals(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
					if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
						// This reads from extras, which is not null-checked on this path, unlike
						// the phone state branch.
						switch (extras.getInt(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
						case android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED:
							SoundHelper.showDebugToast("BroadcastRcvr, state_connected");
							break;
						case android.media.AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
							SoundHelper.showDebugToast("BroadcastRcvr, state_disconnected");
							break;
						case android.media.AudioManager.SCO_AUDIO_STATE_CONNECTING:
							SoundHelper.showDebugToast("BroadcastRcvr, state_connecting");
							break;
						default:
							break;
	
						}
					}
				}
	
				if (intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					if(extras == null)
						return;
					String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
					Log.i(MaptripBroadcastReceiver.class.getSimpleName(), "PHONE_STATE " + state);
					// Off-hook mutes the output and idle unmutes it. A ringing state leaves the
					// mute as it is.
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						SoundHelper.showDebugToast("Phone State Offhook");
						setTemporaryMute(true);
					}
	
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
						SoundHelper.showDebugToast("Phone State Idle");
						setTemporaryMute(false);
					}
				}
				
				// When location providers change, for example when GPS is switched on or off, the
				// app's location provider is set up again.
				if (intentAction.equals(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)
						&& ApiHelper.Instance() != null) {
					iwLocationManager locManager = ApiHelper.Instance().getLocationManager();
					if (locManager != null) {
						locManager.reInitLocationProvider();
					}
				}
			}
		}
	}

}
