/*
 * Disconnects and later reconnects car-audio and hands-free A2DP devices through the binder of the
 * hidden A2DP service. getIBluetoothA2dpAndDisconnect first resolves and binds the service; its
 * onServiceConnected callback stores the binder and runs disconnectA2dpDevices, which records the
 * names of the devices it dropped. reconnectBluetoothA2dpDevices reconnects bonded devices with
 * those names and removes them from the record, and unbindBluetoothA2dpService drops the binder.
 * Until the binder has arrived, disconnect and reconnect only show a toast, so binding must come
 * first.
 */
package de.velravik.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.IBluetoothA2dp;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.IBinder;

import de.velravik.sound.SoundHelper;
import de.velravik.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps one process-wide binding to the hidden A2DP service, used to drop car audio or hands-free
 * links and later restore the same devices by name. All state is static, so every caller shares
 * it.
 */
public class BluetoothA2dpAidl {
	/**
	 * Set only when the service connects and cleared only by unbindBluetoothA2dpService; while it
	 * is null, disconnect and reconnect show a toast and stop.
	 */
	private static IBluetoothA2dp a2dpService=null; // implementation service
	private static Context mContext; // our context
	private static IBluetoothReconfigureListener mReconfigureListener=null;
	/**
	 * Created on the first disconnect; names are added on disconnect and removed on reconnect.
	 */
	private static Set<String> mDisconnectedDevices=null;	// list of A2dp disconnected device names
	public static boolean mIsA2dpBound = false; // is a2dp service bound
	private static Intent mA2dpIntent = null; // intent to bind
	/**
	 * Set once any device is disconnected and cleared by a reconnect; it keeps
	 * getIBluetoothA2dpAndDisconnect from disconnecting a second time.
	 */
	private static boolean mIsDisconnected=false;	// is a bluetooth a2dp device disconnected? 

	/**
	 * Registers an Interface implementation where an application can react to bluetooth configuration changes 
	 * @param listener Listener
	 */
	public static void setReconfigureListener(IBluetoothReconfigureListener listener) {
		// Only one listener is kept; a new call replaces the old one, and null removes it.
		mReconfigureListener = listener;
	}
	
	public static Intent createExplicitFromImplicitIntent(Context context,
			Intent implicitIntent) {

		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent,
				0);

		// Make sure only one match was found
		Intent explicitIntent = null;
		// Zero or several matching services both yield null, so a caller keeps a null intent and
		// the later bindService call gets null as well.
		if (resolveInfo == null || resolveInfo.size() != 1) {
			// no intent found
		} else {
			// Get component info and create ComponentName
			ResolveInfo serviceInfo = resolveInfo.get(0);
			String packageName = serviceInfo.serviceInfo.packageName;
			String className = serviceInfo.serviceInfo.name;
			ComponentName component = new ComponentName(packageName, className);

			// Create a new intent. Use the old one for extras and such reuse
			explicitIntent = new Intent(implicitIntent);

			// Set the component to be explicit
			explicitIntent.setComponent(component);
		}
		// Null unless exactly one service matches.
		return explicitIntent;
	}

	/**
	 * Binds to the Bluetooth A2dp service if it is not bound yet, otherwise disconnects
	 * the connected A2dp audio devices unless that has already been done.
	 * @param context Context used to bind the service
	 */
	public static void getIBluetoothA2dpAndDisconnect(Context context) {
		// The explicit intent is resolved once and cached; if that lookup returned null, it stays
		// null for every later call.
		if(mA2dpIntent == null){
			final String classname = IBluetoothA2dp.class.getName();
			final Intent bindIntent = new Intent(classname);
			// A null result leaves the field null, so the lookup runs again on the next call.
			mA2dpIntent = createExplicitFromImplicitIntent(context,bindIntent);
		}
		// The most recent context is remembered, because the service callbacks and
		// disconnectA2dpDevices have no parameter of their own to use.
		mContext=context;
		// On the first call only the bind happens; the disconnect then runs from
		// onServiceConnected once the binder arrives. Later calls disconnect right away, unless a
		// disconnect has already succeeded and no reconnect has cleared the flag.
		if (mIsA2dpBound == false){
			// A true result only means the bind request was accepted; with BIND_AUTO_CREATE the
			// service is started if needed.
			if (false == context.bindService(mA2dpIntent,mConnectionA2dp, Context.BIND_AUTO_CREATE)){
				Log.e("Bluetooth", "Could not bind to Bluetooth A2DP Service");
			}
		}else if(!mIsDisconnected){
			disconnectA2dpDevices();
		}
		
		
	}
	
	/**
	 * Disconnects every bonded device of class 0x420 or 0x408 that is currently A2DP-connected and
	 * records its name for reconnecting. The listener hears "changed" if any device was dropped,
	 * or "needs change" if none was dropped but the AudioManager still reports A2DP on. Every
	 * failed precondition only shows a debug toast.
	 */
	static void disconnectA2dpDevices(){
		// Becomes true when at least one device is disconnected in this call, and decides which
		// listener callback runs.
		boolean turneditoff=false;
		if (null == a2dpService){
			SoundHelper.showDebugToast("A2dp Adapter not ready");
		}else{
			final BluetoothManager btm =
		            (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		    if (null == btm ){
		    	SoundHelper.showDebugToast("No Bluetooth Manager");
		    }else{
			    final BluetoothAdapter bta = btm.getAdapter();
			    if (null == bta ){
			    	SoundHelper.showDebugToast("No Bluetooth Adapter");
			    }else{
			    	if (!bta.isEnabled()){
			    		SoundHelper.showDebugToast("Bluetooth not enabled.");
			    	}else{
			    		AudioManager audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			    		final Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
			    		// The listener calls sit inside this check, so with no bonded devices
			    		// neither callback runs.
			    		if (pairedDevices.size() > 0) {
			    	        // Loop through paired devices
			    	        for (BluetoothDevice device : pairedDevices) {
			    	        	boolean isconnected;
		    	        		int connectionstate,bondstate, btclower;
			    	        	String dname = device.getName();
			    	        	bondstate = device.getBondState();
			    	        	BluetoothClass btc = device.getBluetoothClass();
			    	        	// A bonded device that reports no class is treated as a
			    	        	// non-matching class and skipped.
			    	        	btclower = (btc == null) ? 0 : btc.getDeviceClass();
			    	        	if (bondstate == BluetoothDevice.BOND_BONDED && ( btclower == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || btclower == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)){ // bonded car audio or hands-free device
				    	        	String dev_type = btc.toString(); 
			    	        		try {
										// A failing remote call is caught per device, so one bad
										// device does not stop the others from being handled.
										connectionstate = a2dpService.getConnectionState(device, mContext.getAttributionSource());
										isconnected = (connectionstate == BluetoothA2dp.STATE_CONNECTED);
									// Only devices found connected are dropped and recorded; every
									// binder call here takes its attribution source from the
									// stored context.
									if(isconnected){
										a2dpService.disconnect(device, mContext.getAttributionSource());
			    	        			if(mDisconnectedDevices==null) mDisconnectedDevices=new HashSet<String>();
			    	        			// Devices are keyed by name; two devices with the same
			    	        			// name share one entry, and a device with a null name is
			    	        			// stored as null.
			    	        			mDisconnectedDevices.add(dname);
			    	                    String message = "A2dp deactivated for "+dname;
			    	                    SoundHelper.showDebugToast(message);
			    	    				Log.i("Bluetooth", message);
			    	                    // Set inside the per-device loop, so it stays true even if
			    	                    // a later device's call fails.
			    	                    mIsDisconnected=true;
			    	                    turneditoff=true;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
			    	        }
			    	        }
			    	        if (turneditoff){
					        	if(mReconfigureListener != null){
									mReconfigureListener.onBluetoothConfigurationChanged(mContext);
								}
					        }else{
					        	// Nothing was disconnected, yet the AudioManager still reports
					        	// A2DP on, so the listener is told that a change is still needed.
					        	if (audiomanager.isBluetoothA2dpOn()){
									if(mReconfigureListener != null){
										mReconfigureListener.onBluetoothConfigurationNeedsChange(mContext);
									}
					        	}
					        }
			        	    
			    		}
			    	}
			    }
		    }
		}
	}
	
	/*
	 * reconnecttion does not necessarily need an intent because the context was already used
	 */
	public static void reconnectBluetoothA2dpDevices(Context context){
		boolean isconnected;
		// A null argument falls back to the context stored by the last
		// getIBluetoothA2dpAndDisconnect call.
		if(context==null){
			context=mContext; // try to reconnect anyway
		}
		if (null == a2dpService){
			SoundHelper.showDebugToast("A2dp Adapter not ready");
		}else{
			// The given context is used for the Bluetooth manager, while the binder calls below
			// use the stored one.
			final BluetoothManager btm =(BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		    if (null == btm ){
		    	SoundHelper.showDebugToast("No Bluetooth Manager");
		    }else{
			    final BluetoothAdapter bta = btm.getAdapter();
			    if (null == bta ){
			    	SoundHelper.showDebugToast("No Bluetooth Adapter");
			    }else{
			    	if (!bta.isEnabled()){
			    		SoundHelper.showDebugToast("Bluetooth not enabled.");
			    	}else{
			    		// With nothing recorded, this method does nothing at all.
			    		if((mDisconnectedDevices == null) || (mDisconnectedDevices.size()<=0)){ // no devices to reconnect
			    		}else{
			    		final Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
			    		// With no bonded devices nothing is reconnected and the record is kept.
			    		if (pairedDevices.size() > 0) {
			    	        // Loop through paired devices
			    	        for (BluetoothDevice device : pairedDevices) {
			    	        	String dname = device.getName();
			    	        	int bondstate = device.getBondState();
			    	        	BluetoothClass btc = device.getBluetoothClass();
			    	        	int btclower = (btc == null) ? 0 : btc.getDeviceClass();
			    	        	// This runs getName() a second time, so a null name stays null and
			    	        	// matches only a null entry in the set.
			    	        	if(dname == null){
			    	        		dname = device.getName();
			    	        	}
			    	        	// Unlike the disconnect pass, the device class is not checked: any
			    	        	// bonded device whose name is recorded is handled.
			    	        	if (bondstate == BluetoothDevice.BOND_BONDED && mDisconnectedDevices.contains(dname)){
					    	        int connectionstate;
			    	        		try {
			    	        			connectionstate = a2dpService.getConnectionState(device, mContext.getAttributionSource());
			    	        			isconnected = (connectionstate == BluetoothA2dp.STATE_CONNECTED);
										// A device that is already connected gets no connect call
										// but still has its name removed below.
										if(!isconnected){
											a2dpService.connect(device, mContext.getAttributionSource());
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									String message = "A2dp reactivated for "+dname;
									// The flag and the record are cleared even when connect()
									// threw, so a failed reconnect is not tried again, and the
									// next getIBluetoothA2dpAndDisconnect call may disconnect
									// again.
									mIsDisconnected=false;
									mDisconnectedDevices.remove(dname);
			    	        	}
			    	        }
			    	        }
			    		}
			        	
			    	}
			    }
		    }
		}
		 
	}

	/**
	 * The same static connection object is passed to bindService and unbindService, and Android
	 * matches the binding by that object.
	 */
	public static ServiceConnection mConnectionA2dp = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mIsA2dpBound = true;
			// The binder is stored before disconnectA2dpDevices runs, because that method stops at
			// once while a2dpService is null.
			a2dpService = IBluetoothA2dp.Stub.asInterface(service);
			disconnectA2dpDevices();
			// Bluetooth data are available now
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// a2dpService is kept here; only unbindBluetoothA2dpService clears it.
			mIsA2dpBound = false;
		}
	};

	/**
	 * Unbinds through the stored context, not the parameter. mIsA2dpBound is reset here, so a
	 * later getIBluetoothA2dpAndDisconnect call binds again.
	 */
	public static void unbindBluetoothA2dpService(Context context){
		if (mIsA2dpBound == true){
			// The binder is dropped first, so disconnect and reconnect stop at their null check
			// even if unbindService throws.
			a2dpService=null;
			mIsA2dpBound = false;
			try{
				Log.e("Bluetooth", "Es geht los mit unbind BluetoothA2dp");
				mContext.unbindService(mConnectionA2dp);
				Log.e("Bluetooth", "Nach unbind BluetoothA2dp");
			}catch(Exception e){e.printStackTrace();}
		}
	}

}
