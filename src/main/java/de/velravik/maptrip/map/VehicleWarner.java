/*
 * Drives one singleton's warnings for vehicle restrictions: setVehicleWarningValues stores the
 * latest type and value, then starts two TimeoutHandler chains that call every registered
 * VehicleWarnerListener again and again. The visual chain makes the warning blink and then clears
 * it. The acoustic chain asks listeners to start the sound held in afd several times. buildDialog
 * separately builds a dismissable dialog for a type and value. uninit drops listeners and
 * handlers, and the next setVehicleWarningValues call creates new handlers.
 */
package de.velravik.maptrip.map;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.gui.AppDialog;
import de.velravik.maptripapplib.R;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.Vector;

public class VehicleWarner {

	/**
	 * Both handlers are read and replaced by their own callbacks and by uninit, so they must be
	 * non-null before start is called.
	 */
	private TimeoutHandler visualWarningTimeout=null;
	private TimeoutHandler acousticWarningTimeout=null;
	/**
	 * Tick counters: each timeout reads, decrements and re-arms its chain until the count drops
	 * below zero.
	 */
	private int visualwarningrepeatcount=0;
	private int acousticwarningrepeatcount=0;
	private VehicleWarningType warningType=null;
	private static VehicleWarner instance = null;
	private double warningValue=0.0;
	private final int VEHICLEWARNING_CNT=5;
	private final int FLASHINGPERIOD=700;
	private final int RINGRINGPERIOD=1300;
	/**
	 * Listeners are kept in insertion order, without duplicates or null, as addListener enforces.
	 */
	private Vector<VehicleWarnerListener> listeners=new Vector<VehicleWarnerListener>();
	private AssetFileDescriptor afd;

	private VehicleWarner() {
		initTimeoutHandler();
	}

	/**
	 * Created lazily on first access; reset() discards it so the next call builds a fresh
	 * instance.
	 */
	public static VehicleWarner Instance() {
		if (instance == null) {
			instance = new VehicleWarner();
		}
		return instance;
	}

	private void initTimeoutHandler(){
		visualWarningTimeout = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				// Starting at 3, the ticks send visible true, false, true and then a clear. The
				// gap after the hidden tick is FLASHINGPERIOD*4 and the other gaps are
				// FLASHINGPERIOD.
				Log.i("VehicleWarner", "VisualWarnerTimeout count:"+visualwarningrepeatcount);
				if(visualwarningrepeatcount>0) {
					for(VehicleWarnerListener lis : listeners)
						lis.onVehicleWarning((visualwarningrepeatcount%2==1), false, warningType, warningValue);
				}
				else
				{
					for(VehicleWarnerListener lis : listeners)
						lis.onVehicleWarning(false, true, warningType, warningValue);
				}

				visualwarningrepeatcount--;
				// Below zero the chain is finished; the counter is reset to 0 so a stray timeout
				// does nothing odd.
				if (visualwarningrepeatcount < 0){
					visualWarningTimeout.stop();
					visualwarningrepeatcount=0;
				}
				else if(visualwarningrepeatcount==1){
					visualWarningTimeout.start(FLASHINGPERIOD*4);
				}else
				{
					visualWarningTimeout.start(FLASHINGPERIOD);
				}
			}
		});

		acousticWarningTimeout = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				Log.i("VehicleWarner","AcoustivWarnerTimeout count" + acousticwarningrepeatcount);
				// Starting at 5, ticks at counts 5 to 1 each start the sound, RINGRINGPERIOD
				// apart; the tick at 0 is silent and then the chain stops.
				if(acousticwarningrepeatcount>0)
					broadcastAcousticWarningToListeners(true);
				acousticwarningrepeatcount--;
				if (acousticwarningrepeatcount < 0){
					acousticWarningTimeout.stop();
					acousticwarningrepeatcount=0;
				}else{
					acousticWarningTimeout.start(RINGRINGPERIOD);
				}
			}
		});
	}

	public void setAcousticSignal(AssetFileDescriptor acousticWarningAssetFileDescriptor)
	{
		afd = acousticWarningAssetFileDescriptor;
	}

	/**
	 * Handlers are reset and nulled, so setVehicleWarningValues must rebuild them through
	 * initTimeoutHandler before it starts them.
	 */
	public void uninit()
	{
		listeners.clear();
		if(visualWarningTimeout!=null)
		{
			visualWarningTimeout.reset();
			visualWarningTimeout=null;
		}
		if(acousticWarningTimeout!=null)
		{
			acousticWarningTimeout.reset();
			acousticWarningTimeout=null;
		}
		afd = null;
	}

	public void addListener(VehicleWarnerListener listener) {
		if(listener!=null){
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(VehicleWarnerListener listener) {
		if(listener!=null){
			listeners.remove(listener);
		}
	}

	private void broadcastAcousticWarningToListeners(boolean startSound) {
		for (VehicleWarnerListener l : listeners)
		{
			l.onVehicleWarningAcoustic(startSound, afd);
		}
	}

	/**
	 * Returns null for NOTHING; otherwise the layout, image and value text depend on the type, and
	 * tapping the content dismisses the dialog.
	 */
	public Dialog buildDialog(Context context, VehicleWarningType warning, double value) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		final Dialog dialog = new AppDialog(context, R.style.Theme_Transparent);

		switch (warning) {
		case NOTHING:
			return null;
		case CAR:
		case TAXI:
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_car);
			break;
		// Width and length are truncated to whole units, e.g. 2.9 shows as "2".
		case TRUCK_WIDTH:
			view = inflater.inflate(R.layout.veh_warning_width, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_width);
			((TextView)view.findViewById(R.id.value)).setText(Integer.toString((int)value));
			break;
		case TRUCK_LENGTH:
			view = inflater.inflate(R.layout.veh_warning_length, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_length);
			((TextView)view.findViewById(R.id.value)).setText(Integer.toString((int)value));
			break;
		case TRUCK_WEIGHT:
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning);
			((TextView)view.findViewById(R.id.value)).setText(String.format("%.1ft", value/1000.));
			break;
		case TRUCK_HEIGHT:
			// Rounds to tenths and splits the result into meters and the tenth digit, e.g. 3.96
			// gives 40, which shows as "4" and ",0".
			int roundeddecimeter = (int)(value * 10 + 0.5);
			int roundedmeters = roundeddecimeter/10;
			roundeddecimeter -= roundedmeters*10;
			view = inflater.inflate(R.layout.veh_warning_height, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_height);
			((TextView)view.findViewById(R.id.value_1)).setText(Integer.toString(roundedmeters));
			((TextView)view.findViewById(R.id.value_2)).setText(","+Integer.toString(roundeddecimeter));
			break;
		case TRUCK_AXLE_WEIGHT:
			view = inflater.inflate(R.layout.veh_warning_axle_weight, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_axle_weight);
			((TextView)view.findViewById(R.id.value)).setText(Integer.toString((int)(value / 1000.)));
			break;
		case TRUCK_HARMFUL_TO_WATER:
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_water);
			break;
		case TRUCK_EXPLOSIVE_MATERIAL:
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_explosive);
			break;
		case TRUCK_GENERAL_HAZARDOUS_MATERIAL:
		case TRUCK_HAZARDOUS_ALL_CLASSES:
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_general);
			break;
		case BUS:
		case TRUCK:
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_truck);
			break;
		case HIGHWAY_WRONG_DIRECTION:
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning_highway);
			((TextView)view.findViewById(R.id.value)).setText("");
			break;
		default :
			view = inflater.inflate(R.layout.veh_warning, null);
			((ImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.veh_warning);
			((TextView)view.findViewById(R.id.value)).setText("");
			break;
		}
		dialog.setContentView(view);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(dialog != null){
					// Any exception from dismiss is swallowed, so a second tap or a dismissal
					// after detach has no effect.
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
		return dialog;

	}

	public void setVehicleWarningValues(VehicleWarningType warning, double value) {
		Log.i("VehicleWarner", "showVehicleWarning "+warning+" value "+value);
		// NOTHING, CAR and TAXI leave the running warning and the counters untouched.
		if (warning == VehicleWarningType.NOTHING)
			return;
		if(warning == VehicleWarningType.CAR || warning == VehicleWarningType.TAXI){
			Log.i("VehicleWarner", "no warning for taxi or car ");
			return;
		}

		// The old warning is cleared before it is replaced. On the very first call the type is
		// still null and the value 0.0, and listeners receive those.
		if ((warning!=warningType) || (value != warningValue))
		{
			for(VehicleWarnerListener lis : listeners)
				lis.onVehicleWarning(false, true, warningType, warningValue);
		}
		// Counters are refilled even when the same warning repeats, so each call restarts the full
		// blink and sound cycle.
		acousticwarningrepeatcount=VEHICLEWARNING_CNT;
		visualwarningrepeatcount=3;
		warningType = warning;
		warningValue = value;
		// Handlers are null after uninit; they are rebuilt here so the start calls below always
		// have a target.
		if(visualWarningTimeout==null || acousticWarningTimeout==null)initTimeoutHandler();
		visualWarningTimeout.start(1);
		acousticWarningTimeout.start(1);
	}
	
	public static void reset(){
		if(null != instance){
			instance.uninit();
		}
		instance=null;
	}
}
