/*
 * Lists the stored truck profiles and lets the user select, add, edit or delete them. A tap is
 * read through the adapter's edit mode, which the menu switches. In edit mode it opens the profile
 * editor, in delete mode it asks before removing an editable profile, and otherwise it toggles the
 * active profile. Changes go through the TruckProfileMgr singleton. The list is refreshed from it
 * after each change and on every resume, so edits saved in the editor show on return.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.adapter.TruckListItemAdapter;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.truckprofiles.TruckProfile;
import de.velravik.settings.truckprofiles.TruckProfileMgr;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

/**
 * The truck profiles: tapping one makes it the active profile whose dimensions and load the
 * routing uses (tapping the active one switches truck attributes off). The menu adds a profile
 * and switches to editing (TruckProfileActivity) or deleting.
 */
public class TruckProfileMgrActivity extends AppActivity {

	/**
	 * Stays null when the API check in onCreate fails; onResume guards for that.
	 */
	private TruckListItemAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (!Util.checkApiValid(this))
			return;
		setContentView(R.layout.list_view);
		setTitle(getString(R.string.truck_profiles_title));
		setLogo(ActivityName.TRUCKPROFILES);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);

		adapter = new TruckListItemAdapter(this);
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.TRUCKPROFILES));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TruckProfile tp = adapter.getItem(position);
				if (adapter.getEditMode() == TruckListItemAdapter.EditMode.EDIT) {
					startProfileActivity(position, tp);
				} else if (adapter.getEditMode() == TruckListItemAdapter.EditMode.DELETE) {
					// In delete mode a tap on a profile that is not editable does nothing.
					if (tp.isEditable())
						confirmDelete(tp);
				} else {
					selectProfile(tp);
				}
			}
		});
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("TruckProfileMgr");
		super.onResume();
		if (adapter != null)
			adapter.update();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.truckprofile_mgr, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			// With three stored profiles the editor receives index 3, together with a fresh
			// profile object.
			startProfileActivity(TruckProfileMgr.Instance().getProfileCount(), TruckProfileMgr.createNewTruckProfile());
		} else if (item.getItemId() == R.id.menu_edit) {
			adapter.setEditMode(TruckListItemAdapter.EditMode.EDIT);
		} else if (item.getItemId() == R.id.menu_delete) {
			adapter.setEditMode(TruckListItemAdapter.EditMode.DELETE);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The index of a new profile is the profile count; TruckProfileActivity appends it on save.
	 */
	private void startProfileActivity(int index, TruckProfile tp) {
		Intent intent = new Intent(this, TruckProfileActivity.class);
		intent.putExtra("truck_profile_index", index);
		intent.putExtra("truck_profile_object", tp);
		startActivity(intent);
	}

	private void selectProfile(TruckProfile tp) {
		TruckProfileMgr mgr = TruckProfileMgr.Instance();
		// Tapping the selected profile deactivates it rather than selecting it again.
		if (tp.isSelected) {
			mgr.deactivateProfile();
		} else {
			// Clears every selection flag first so that only the tapped profile ends up selected.
			// It then saves and applies the selection to the engine's active vehicle profile.
			mgr.unselectAll();
			tp.isSelected = true;
			mgr.save();
			mgr.setTruckAttributes(VehicleProfile.getActiveProfile());
		}
		adapter.update();
	}

	private void confirmDelete(final TruckProfile tp) {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this)
				.setMessage(R.string.truck_profile_delete_confirm)
				.setTitle(R.string.delete)
				.setCancelable(true)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// the routing must not keep the values of a deleted profile
						if (tp.isSelected) {
							VehicleProfile.getActiveProfile().setVehicleAttributesEnabled(false);
							Mapviewer.setShowExtendedVehicleAttributes(false);
						}
						// Removal comes after the check above, while tp.isSelected still tells
						// whether the active profile is being deleted.
						TruckProfileMgr.Instance().removeTruckProfile(tp);
						adapter.update();
					}
				});
		builder.show();
	}
}
