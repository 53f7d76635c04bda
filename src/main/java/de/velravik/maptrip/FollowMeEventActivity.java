/*
 * Shows the follow-me events kept by FollowMeEventManager and acts on a tap in one of two modes.
 * In normal mode a tap logs the event through Gps.addEventToLog, but only while GpsHelper reports
 * a recording, and then goes back. In edit mode a tap deletes the event from the manager. The menu
 * toggles edit mode or opens a dialog that adds a TEXT event, and after each change to the manager
 * the adapter is refreshed with notifyUI.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import de.velravik.android.maptripapi.Gps;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.adapter.FollowMeEventItemAdapter;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.followme.FollowMeEvent;
import de.velravik.maptrip.followme.FollowMeEventManager;
import de.velravik.maptrip.followme.FollowMeEventType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

/**
 * The follow-me events of a tour recording: tapping one writes its text into the recorded log
 * at the current position (it is announced there when the tour is driven again) and returns to
 * the map. The menu adds new events and switches to deleting them.
 */
public class FollowMeEventActivity extends AppActivity {

	private FollowMeEventItemAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (!Util.checkApiValid(this))
			return;
		setContentView(R.layout.list_view);
		setTitle(getString(R.string.followme_events_title));
		setLogo(ActivityName.FOLLOWME_EVENTS);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		adapter = new FollowMeEventItemAdapter(this, FollowMeEventManager.Instance().getEvents());
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.FOLLOWME_EVENTS));
		// Icon shown on each row while edit mode is on, marking that a tap deletes.
		adapter.setEditModeIconResId(R.drawable.ic_list_item_delete);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FollowMeEvent event = adapter.getItem(position);
				// A position with no event is ignored.
				if (event == null)
					return;
				if (adapter.isEditModeEnabled()) {
					FollowMeEventManager.Instance().deleteEvent(event);
					adapter.notifyUI();
				} else {
					// Without a running recording the event is logged nowhere, but the screen
					// still closes.
					if (GpsHelper.isRecording()) {
						// An event without a type is logged as TEXT; the log stores the type's int
						// value together with the event text.
						FollowMeEventType type = event.getType() != null ? event.getType() : FollowMeEventType.TEXT;
						Gps.addEventToLog(type.getIntVal(), event.getValue());
						Statistics.Instance().trackActivity("FollowMe_event");
					}
					onBackPressed();
				}
			}
		});
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("FollowMeEvents");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.followme_events, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			// Adding first leaves delete mode, so the list is back in normal mode behind the
			// dialog.
			adapter.enableEditMode(false);
			showAddEventDialog();
		} else if (item.getItemId() == R.id.menu_delete) {
			// Pressing delete again returns to normal mode.
			adapter.enableEditMode(!adapter.isEditModeEnabled());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for the text of a new event; the text is both the list entry and the announcement.
	 */
	private void showAddEventDialog() {
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.followme_events_add);
		builder.setView(input);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString().trim();
				// Blank or whitespace-only input adds nothing; the text is stored trimmed.
				if (text.length() > 0) {
					FollowMeEventManager.Instance().addEvent(new FollowMeEvent(FollowMeEventType.TEXT, text, null));
					adapter.notifyUI();
				}
			}
		});
		// Cancel has no listener, so it only closes the dialog.
		AlertDialogBuilderFactory.createDialog(builder).show();
	}
}
