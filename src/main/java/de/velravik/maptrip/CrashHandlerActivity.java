/*
 * Offers a restart or a plain exit after a crash, and both buttons end in close, which finishes
 * the activity and kills the process with System.exit. A restart first schedules the start
 * activity through the AlarmManager, because nothing in this process survives to launch it.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.velravik.maptripapplib.R;

/**
 * Shown after the map engine crashed (the map activity has finished): offers to restart the app
 * or to close it. A plain Activity, as AppActivity would call into the crashed engine; both
 * choices end the process, a restart starts the start activity again shortly after.
 */
public class CrashHandlerActivity extends Activity {

	/**
	 * Time in milliseconds between ending the process and the alarm that relaunches the app.
	 */
	private static final int RESTART_DELAY_MS = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_handler_view);

		findViewById(R.id.crash_button_restart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent start = new Intent(CrashHandlerActivity.this, MaptripApplication.getStartActivity());
				// NEW_TASK is needed because the alarm starts the activity from outside any
				// activity context.
				start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_ONE_SHOT lets the pending intent fire only once; an RTC alarm is set in
				// wall-clock time.
				PendingIntent pending = PendingIntent.getActivity(CrashHandlerActivity.this, 0, start,
						PendingIntent.FLAG_ONE_SHOT);
				((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
						System.currentTimeMillis() + RESTART_DELAY_MS, pending);
				// The alarm has to be set before close, because System.exit ends the process at
				// once.
				close();
			}
		});
		findViewById(R.id.crash_button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	private void close() {
		finish();
		System.exit(0);
	}
}
