/*
 * Shows a dialog where the user sets two daily time windows, a begin-work window and an end-work
 * window, each with a start and an end time. The four times are loaded from AppSettingsManager
 * when the view is inflated, shown as 24-hour text, and edited through TimePickerDialogs opened
 * from those text views. When the fragment stops, every registered listener gets the current
 * times. A checkbox switches favorite geofences: it rebuilds four daily alarms at the chosen
 * times, or removes the geofences, and stores the flag in the settings.
 */
package de.velravik.maptrip;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import de.velravik.alarm.AppAlarmManager;
import de.velravik.maptripapplib.R;
import de.velravik.playservices.PlayServicesClient;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Statistics;

import java.util.Vector;

public class DispatcherConfigFragment extends DialogFragment {

	/**
	 * Stays false until onViewCreated, so updateButtons does nothing while getView() can still be
	 * null; it is set only when AppSettingsManager.Instance() is non-null.
	 */
	private boolean DontUpdateButtonsBeforeOnCreate = false;

	/**
	 * These four fields are public and start as null; initSafely gives them Time objects, and the
	 * pickers and the checkbox read and write only their hour and minute fields.
	 */
	public Time BeginWorkStartTime = null;
	public Time BeginWorkEndTime = null;
	public Time EndWorkStartTime = null;
	public Time EndWorkEndTime = null;

	/**
	 * Receives the four times in onStop; the register and remove methods below keep it free of
	 * nulls and duplicates.
	 */
	private Vector<IChangeDispatcherConfig> listeners = new Vector<IChangeDispatcherConfig>();

	/**
	 * Creates only the Time objects that are still null, so retrieveSettings can assign fields
	 * without a null check and any existing instance is kept.
	 */
	private void initSafely() {
		if (BeginWorkEndTime == null) {
			BeginWorkEndTime = new Time();
		}

		if (BeginWorkStartTime == null) {
			BeginWorkStartTime = new Time();
		}

		if (EndWorkEndTime == null) {
			EndWorkEndTime = new Time();
		}

		if (EndWorkStartTime == null) {
			EndWorkStartTime = new Time();
		}
	}

	/**
	 * Returns a new fragment on each call, not a shared instance.
	 */
	static DispatcherConfigFragment Instance() {
		return new DispatcherConfigFragment();
	}

	/**
	 * Adding the same listener twice has no effect, so it is notified once per stop.
	 */
	public void registerChangeDispatcherConfigListener(IChangeDispatcherConfig listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removing a listener that was never registered, or null, does nothing.
	 */
	public void removeChangeDispatcherConfigListener(IChangeDispatcherConfig listener) {
		if (listener != null && listeners != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public DispatcherConfigFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DispatcherConfig);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The times are read before inflating so they are set by the time onViewCreated calls
		// updateButtons.
		retrieveSettings();
		return inflater.inflate(R.layout.dispatcherconfig_view, container, false);
	}

	@Override
	public void onStop() {
		// Passes the fragment's own Time objects, not copies, in the order begin-work start,
		// begin-work end, end-work start, end-work end.
		for (IChangeDispatcherConfig listener : listeners) {
			listener.onChangeDispatcherConfig(BeginWorkStartTime, BeginWorkEndTime, EndWorkStartTime, EndWorkEndTime);
		}
		super.onStop();
	}

	/**
	 * Works only after onCreateView has returned a view; before that getView() is null and this
	 * call would throw.
	 */
	private View findViewById(int resId) {
		View view = getView();
		return view.findViewById(resId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (AppSettingsManager.Instance() != null) {

			int color = ResourceManager.Instance().getActivityBackgroundColorRes();
			// A value of -1 means no custom color is configured, so the layout background is kept.
			if (color != -1) {
				getView().setBackgroundColor(color);
			}

			Statistics.Instance().trackActivity("Dispatcher Config");
			// The flag must be set before updateButtons, or the first call would leave the text
			// views without the loaded times.
			DontUpdateButtonsBeforeOnCreate = true;
			updateButtons();

			Button btn = (Button) findViewById(R.id.button_favorite);

			int btnColor = ResourceManager.Instance().getButtonBackgroundDrawableRes(2);
			// swich desired button back color
			if (btnColor != -1) {
				if (btn != null) {
					btn.setBackgroundResource(btnColor);
				}
			}

			if (btn != null) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(R.id.button_favorite);
					}
				});
			}

			TextView tv = (TextView) findViewById(R.id.time_work_from);
			if (tv != null) {
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(R.id.time_work_from);
					}
				});
			}

			tv = (TextView) findViewById(R.id.time_work_to);
			if (tv != null) {
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(R.id.time_work_to);
					}
				});
			}

			tv = (TextView) findViewById(R.id.time_home_from);
			if (tv != null) {
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(R.id.time_home_from);
					}
				});
			}

			tv = (TextView) findViewById(R.id.time_home_to);
			if (tv != null) {
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(R.id.time_home_to);
					}
				});
			}

			// Starts from the stored flag; this view is not null-checked, unlike the others, so
			// the layout must contain it.
			CheckBox cb = (CheckBox) findViewById(R.id.geofence_checkbox);
			cb.setChecked(AppSettingsManager.Instance().isFavoriteGeofencesEnabled());

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// If PlayServicesClient.Instance() is null, nothing changes and the checkbox
					// keeps the state the user just gave it.
					if (PlayServicesClient.Instance() != null) {

						Context context = getActivity().getApplicationContext();

						// All alarms are cancelled first, so switching on twice does not stack a
						// second set of daily alarms on the first.
						AppAlarmManager.cancelAllAlarms(context);

						if (isChecked) {
							// The last argument is passed unchanged to addDailyAlarm; each alarm has
							// its own id, the key it is stored under.
							AppAlarmManager.addDailyAlarm(context, BeginWorkStartTime.hour, BeginWorkStartTime.minute,
									AppAlarmManager.ALARM_GEOFENCE_WORK_START);
							AppAlarmManager
									.addDailyAlarm(context, BeginWorkEndTime.hour, BeginWorkEndTime.minute, AppAlarmManager.ALARM_GEOFENCE_WORK_END);
							AppAlarmManager
									.addDailyAlarm(context, EndWorkStartTime.hour, EndWorkStartTime.minute, AppAlarmManager.ALARM_GEOFENCE_HOME_START);
							AppAlarmManager.addDailyAlarm(context, EndWorkEndTime.hour, EndWorkEndTime.minute, AppAlarmManager.ALARM_GEOFENCE_HOME_END);

							AppSettingsManager.Instance().setFavoriteGeofencesEnabled(true);
						} else {
							// turned off, so remove the favorite geofences
							PlayServicesClient.Instance().removeFavoriteGeofences();
							AppSettingsManager.Instance().setFavoriteGeofencesEnabled(false);
						}

						// Sets the checkbox back to the stored flag; setting the same state again
						// does not call this listener again.
						buttonView.setChecked(AppSettingsManager.Instance().isFavoriteGeofencesEnabled());

					}
				}
			});
		}
	}

	/**
	 * Defaults when a key is missing: 06:00 to 10:00 for the begin-work window and 15:00 to 19:00
	 * for the end-work window, with every minute 0.
	 */
	private void retrieveSettings() {
		if (AppSettingsManager.Instance() != null) {
			initSafely();
			BeginWorkStartTime.hour = AppSettingsManager.Instance().getInt("StartWorkBeginHour", 6);
			BeginWorkStartTime.minute = AppSettingsManager.Instance().getInt("StartWorkBeginMinute", 0);
			BeginWorkEndTime.hour = AppSettingsManager.Instance().getInt("StartWorkEndHour", 10);
			BeginWorkEndTime.minute = AppSettingsManager.Instance().getInt("StartWorkEndMinute", 0);

			EndWorkStartTime.hour = AppSettingsManager.Instance().getInt("EndWorkBeginHour", 15);
			EndWorkStartTime.minute = AppSettingsManager.Instance().getInt("EndWorkBeginMinute", 0);
			EndWorkEndTime.hour = AppSettingsManager.Instance().getInt("EndWorkEndHour", 19);
			EndWorkEndTime.minute = AppSettingsManager.Instance().getInt("EndWorkEndMinute", 0);
		}
	}

	public void updateButtons() {

		// False until onViewCreated has run, so calls made before the view exists change nothing.
		if (DontUpdateButtonsBeforeOnCreate) {
			String text;

			TextView tv = (TextView) findViewById(R.id.time_work_from);
			if (tv != null) {
				if (BeginWorkStartTime != null) {
					// %H and %M are zero-padded, so hour 6 and minute 5 show as "06:05".
					text = BeginWorkStartTime.format("%H:%M");
					tv.setText(text);
				}
			}

			tv = (TextView) findViewById(R.id.time_work_to);
			if (tv != null) {
				if (BeginWorkEndTime != null) {
					text = BeginWorkEndTime.format("%H:%M");
					tv.setText(text);
				}
			}

			tv = (TextView) findViewById(R.id.time_home_from);
			if (tv != null) {
				if (EndWorkStartTime != null) {
					text = EndWorkStartTime.format("%H:%M");
					tv.setText(text);
				}
			}

			tv = (TextView) findViewById(R.id.time_home_to);
			if (tv != null) {
				if (EndWorkEndTime != null) {
					text = EndWorkEndTime.format("%H:%M");
					tv.setText(text);
				}
			}
		}
	}

	/**
	 * The favorite button opens FavoritesActivity, each of the four time views opens a 24-hour
	 * picker for its own Time, and any other id closes the dialog.
	 */
	protected void onButtonClicked(int id) {

		TimePickerDialog tpd;

		if (id == R.id.button_favorite) {
			Statistics.Instance().trackActivity("QM_Favorites");
			startActivity(new Intent(getActivity(), FavoritesActivity.class));
		} else if (id == R.id.time_home_from) {
			// The picker opens at the current value, and only a confirmed choice writes hour and
			// minute and refreshes the text through updateButtons.
			tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					EndWorkStartTime.hour = hourOfDay;
					EndWorkStartTime.minute = minute;
					updateButtons();
				}
			}, EndWorkStartTime.hour, EndWorkStartTime.minute, true);
			tpd.setTitle(R.string.suggest_from_hours);
			tpd.show();

		} else if (id == R.id.time_home_to) {
			tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					EndWorkEndTime.hour = hourOfDay;
					EndWorkEndTime.minute = minute;
					updateButtons();
				}
			}, EndWorkEndTime.hour, EndWorkEndTime.minute, true);
			tpd.setTitle(R.string.suggest_to_hours);
			tpd.show();

		} else if (id == R.id.time_work_from) {
			tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					BeginWorkStartTime.hour = hourOfDay;
					BeginWorkStartTime.minute = minute;
					updateButtons();
				}
			}, BeginWorkStartTime.hour, BeginWorkStartTime.minute, true);
			tpd.setTitle(R.string.suggest_from_hours);
			tpd.show();

		} else if (id == R.id.time_work_to) {
			tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					BeginWorkEndTime.hour = hourOfDay;
					BeginWorkEndTime.minute = minute;
					updateButtons();
				}
			}, BeginWorkEndTime.hour, BeginWorkEndTime.minute, true);
			tpd.setTitle(R.string.suggest_to_hours);
			tpd.show();

		} else {
			dismiss();
		}
	}
}
