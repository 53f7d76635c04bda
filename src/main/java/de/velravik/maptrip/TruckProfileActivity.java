/*
 * Shows one truck profile as a form of text fields and a hazardous-goods checkbox, checks each
 * field against fixed ranges while the user types, and writes the form back into the shared
 * profile list on save. The profile object and its list position arrive as intent extras; a
 * position equal to the list size stands for a profile that is not in the list yet and is appended
 * when saved. Text watchers set profileChanged, which the back key reads to decide whether to ask
 * about saving; save, delete and back each lead to the profile manager screen. The three load
 * flags are changed directly on the profile object by a multi-choice dialog, while the other
 * fields are copied from the views only inside save.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.SystemManager;
import de.velravik.settings.truckprofiles.TruckProfile;
import de.velravik.settings.truckprofiles.TruckProfileMgr;

import java.util.List;

/**
 * Activity to edit display and edit profile data for a certain vehicle.
 */
public class TruckProfileActivity extends AppActivity
{
	/**
	 * Active vehicle profile captured in onCreate; it receives the truck attributes after the
	 * selected profile is saved and has its vehicle attributes disabled when the selected profile
	 * is deleted.
	 */
	private VehicleProfile currentVehicleProfile;
	private TruckProfileMgr truckProfileMgr;
	/**
	 * Profile list fetched once in onCreate; validateNameEdit uses it to find the entry at
	 * profileIndex.
	 */
	private List<TruckProfile> truckProfiles;
	/**
	 * Position of the edited profile in the manager's list; a value equal to the list size marks a
	 * new profile, which save appends and delete skips.
	 */
	private int profileIndex;
	private EditText nameEdit;
	private EditText widthEdit;
	private EditText heightEdit;
	private EditText weightEdit;
	private EditText lengthEdit;
	private EditText numberOfAxesEdit;
	private EditText axleLoadEdit;
	private CheckBox hazardousGoodEdit;
	
	/**
	 * Lower bounds, inclusive, shared by the text watchers and validateAll so typing and saving
	 * apply the same ranges.
	 */
	final double MIN_WIDTH_METERS		= 0;
	final double MIN_HEIGHT_METERS		= 0;
	final double MIN_WEIGHT_TONS		= 0;
	final double MIN_LENGTH_METERS		= 0;
	final int MIN_AXILE_COUNT			= 0;
	final double MIN_AXILE_LOAD_TONS	= 0;
	
	/**
	 * Upper bounds, inclusive; a width of exactly 3 passes, while 3.01 is rejected.
	 */
	final double MAX_WIDTH_METERS		= 3;
	final double MAX_HEIGHT_METERS		= 5;
	final double MAX_WEIGHT_TONS		= 100;
	final double MAX_LENGTH_METERS		= 24;
	final int MAX_AXILE_COUNT_			= 10;
	final double MAX_AXILE_LOAD_TONS	= 20;
	
	/**
	 * Profile being edited; the hazardous-goods dialog writes its load flags at once, while save
	 * copies the text fields into it and stores this object in the list.
	 */
	private TruckProfile currentTruckProfile = null;
	/**
	 * Set by any text edit or load-flag change on an editable profile and cleared after a
	 * successful save; saveConfirm uses it to skip the save question.
	 */
	private boolean profileChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)  
	{              
		super.onCreate(savedInstanceState);
		currentVehicleProfile = VehicleProfile.getActiveProfile();

		truckProfileMgr = TruckProfileMgr.Instance();
		truckProfiles= truckProfileMgr.getProfiles();
		
		Intent intent = getIntent();
	    
		if (intent.getExtras() != null)
		{
		    currentTruckProfile = (TruckProfile) intent.getExtras().getSerializable("truck_profile_object");
		    profileIndex = intent.getExtras().getInt("truck_profile_index");
		}
        
		setContentView(R.layout.truckprofile_view);
        int color = ResourceManager.Instance().getActivityBackgroundColorRes();
        if (color != -1)
        {
        	getWindow().getDecorView().setBackgroundColor(color);
        }
		setLogo(ActivityName.TRUCKPROFILES);
		
		// The activity expects to be started with the profile extra, since the title is taken from
		// the profile's visible name here.
		String title = currentTruckProfile.getVisibleName(this);
		
		setTitle(title);
		
		// Fills the fields before any watcher is attached, so loading the values neither marks the
		// profile as changed nor runs validation.
		update();
		
		nameEdit = (EditText)findViewById(R.id.name_edit);
		// The name is re-checked for emptiness and uniqueness on every keystroke, so its error
		// appears while typing.
		nameEdit.addTextChangedListener(new TextWatcher() {   
		   public void afterTextChanged(Editable s) {
		   }
		   public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
		   }
		   public void	onTextChanged(CharSequence s, int start, int before, int count) {
			   profileChanged = true;
			   validateNameEdit();
		   }
		});
		
		widthEdit = (EditText)findViewById(R.id.width_edit);
		// Each numeric field gets a watcher bound to the same limits that validateAll checks on
		// save.
		widthEdit.addTextChangedListener(new ValidValuesTextWatcher(widthEdit, MIN_WIDTH_METERS, MAX_WIDTH_METERS));
		
		heightEdit = (EditText)findViewById(R.id.height_edit);
		heightEdit.addTextChangedListener(new ValidValuesTextWatcher(heightEdit, MIN_HEIGHT_METERS, MAX_HEIGHT_METERS));
		
		weightEdit = (EditText)findViewById(R.id.weight_edit);
		weightEdit.addTextChangedListener(new ValidValuesTextWatcher(weightEdit, MIN_WEIGHT_TONS, MAX_WEIGHT_TONS));
		
		lengthEdit = (EditText)findViewById(R.id.length_edit);
		lengthEdit.addTextChangedListener(new ValidValuesTextWatcher(lengthEdit, MIN_LENGTH_METERS, MAX_LENGTH_METERS));
		
		numberOfAxesEdit = (EditText)findViewById(R.id.numberOfAxes_edit);
		numberOfAxesEdit.addTextChangedListener(new ValidValuesTextWatcher(numberOfAxesEdit, MIN_AXILE_COUNT, MAX_AXILE_COUNT_));
		
		axleLoadEdit = (EditText)findViewById(R.id.axleLoad_edit);
		axleLoadEdit.addTextChangedListener(new ValidValuesTextWatcher(axleLoadEdit, MIN_AXILE_LOAD_TONS, MAX_AXILE_LOAD_TONS));
		
		hazardousGoodEdit = (CheckBox)findViewById(R.id.hazardousGood_checkbox);
		// A click opens the load dialog instead of simply toggling the box; the box's state is
		// then derived from the three load flags.
		hazardousGoodEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onCheckboxClicked(v);
			}
		});
		
		// For read-only profiles the text fields cannot take focus; the checkbox still opens the
		// dialog, but its listener ignores changes, and the save and delete menu items are removed
		// in onCreateOptionsMenu.
		if (!currentTruckProfile.isEditable())
		{
			nameEdit.setFocusable(false);
			widthEdit.setFocusable(false);
			heightEdit.setFocusable(false);
			weightEdit.setFocusable(false);
			lengthEdit.setFocusable(false);
			numberOfAxesEdit.setFocusable(false);
			axleLoadEdit.setFocusable(false);
		}
	}
	
	/**
	 * The profile is read from the intent only if none has been loaded yet, so unsaved changes to
	 * the load flags are kept.
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();
	    Intent intent = getIntent();

	    if (currentTruckProfile == null && intent.getExtras() != null)
	    {
	        currentTruckProfile = (TruckProfile) intent.getExtras().getSerializable("truck_profile_object");
	        profileIndex = intent.getExtras().getInt("truck_profile_index");
	    }
	}
	
	// possible values for hazardous goods
	public void onCheckboxClicked(View v)
	{
		// the click's toggle is undone while the dialog is shown.
		// at closing of the alert dialog, the checkbox has to be checked if any
		// of the hazardous goods isn't empty. That's done with a listener.
		((CheckBox)v).setChecked(!((CheckBox)v).isChecked());
		// Item order must match the `which` index checked in the listener and the order of
		// prevState: general, explosive, water-harmful.
		CharSequence items[] = new CharSequence[3];
	    items[0] = getString(R.string.truck_generalhazardous_load);
	    items[1] = getString(R.string.truck_explosive_load);
	    items[2] = getString(R.string.truck_waterharmful_load);

	    final AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
	    builder.setTitle(R.string.truck_dangerous_goods);
	    builder.setInverseBackgroundForced(true);
	    // Pre-checks the dialog items from the profile's current flags.
	    boolean prevState[] = new boolean[] {currentTruckProfile.hasGeneralHazardousLoad, currentTruckProfile.hasExplosiveLoad, currentTruckProfile.hasHarmfulToWaterLoad };
	    builder.setMultiChoiceItems(items, prevState, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Only editable profiles take the new flag values, so a read-only profile's dialog
				// can be ticked without any effect.
				if (currentTruckProfile.isEditable())
				{
					profileChanged = true;
					if(which==0)
						currentTruckProfile.hasGeneralHazardousLoad = isChecked;
					if(which==1)
						currentTruckProfile.hasExplosiveLoad = isChecked;
					if(which==2)
						currentTruckProfile.hasHarmfulToWaterLoad = isChecked;
				}
			}
		});
	    // if OK is pressed instead of BACK
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// check checkbox if at least one of the values is true
				CheckBox cb = (CheckBox)findViewById(R.id.hazardousGood_checkbox);
				// The box ends up checked exactly when at least one flag is set; for example, only
				// hasExplosiveLoad true gives a checked box.
				if(!currentTruckProfile.hasGeneralHazardousLoad && 
						!currentTruckProfile.hasExplosiveLoad &&
						!currentTruckProfile.hasHarmfulToWaterLoad)
					cb.setChecked(false);
				else
					cb.setChecked(true);
			}
		});
	    // if BACK is pressed, the checkbox follows the load flags as well
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling leaves any flags already ticked in place, because the multi-choice
				// listener wrote them immediately; the box is synced to them just as with OK.
				hazardousGoodEdit.setChecked(currentTruckProfile.hasGeneralHazardousLoad ||
						currentTruckProfile.hasExplosiveLoad ||
						currentTruckProfile.hasHarmfulToWaterLoad);
			}
		});
	    
	    
	    // Showing the dialog can throw, for example when the window is no longer valid; the
	    // checkbox then keeps its restored state.
	    try{
	    	builder.show();	
	    }
	    catch(Exception e)
	    {
	    	// failures to show the dialog are ignored
	    }
	}
	
	/**
	 * Copies the profile into the views; numbers pass through String.valueOf, so a width of 2.5
	 * shows as "2.5" and an axle count of 3 as "3".
	 */
	private void update()
	{
		if (currentTruckProfile !=null)
		{
			// set the displayed values into the fields
			((EditText)findViewById(R.id.name_edit)).setText(currentTruckProfile.getVisibleName(this));
			((EditText)findViewById(R.id.width_edit)).setText(String.valueOf(currentTruckProfile.width));
			((EditText)findViewById(R.id.height_edit)).setText(String.valueOf(currentTruckProfile.height));
			((EditText)findViewById(R.id.weight_edit)).setText(String.valueOf(currentTruckProfile.weight));
			((EditText)findViewById(R.id.length_edit)).setText(String.valueOf(currentTruckProfile.length));
			((EditText)findViewById(R.id.numberOfAxes_edit)).setText(String.valueOf(currentTruckProfile.numberOfAxes));
			((EditText)findViewById(R.id.axleLoad_edit)).setText(String.valueOf(currentTruckProfile.axleLoad));
			((CheckBox)findViewById(R.id.hazardousGood_checkbox)).setChecked((Boolean.valueOf(currentTruckProfile.hazardousGood)));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.truckprofile, menu);
	    
	    // Read-only profiles offer neither saving nor deleting from the menu.
	    if (!currentTruckProfile.isEditable())
	    {
	    	menu.removeItem(R.id.menu_delete);
	    	menu.removeItem(R.id.menu_save);
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	
	private boolean save()
	{
		boolean saved = false;
		// Invalid input leaves the list and the profile untouched and returns false, with error
		// texts set on the first bad field.
		if (validateAll())
		{
			// save the text field's string into their profile parameter fields
			List<TruckProfile> profiles = TruckProfileMgr.Instance().getProfiles();
			// Example: with 4 profiles, index 4 appends the new one, while index 2 replaces the
			// entry at position 2 and keeps the list order.
			if (profileIndex == profiles.size())
			{
				profiles.add(currentTruckProfile);
			}
			else
			{
				profiles.remove(profileIndex);
				profiles.add(profileIndex, currentTruckProfile);
			}
			
			// The profile is already placed in the list before the fields are copied; validateAll
			// has checked that each field parses as it is copied.
			try
			{
				
				currentTruckProfile.name = nameEdit.getText().toString();
				currentTruckProfile.width = Double.valueOf(widthEdit.getText().toString());
				currentTruckProfile.height = Double.valueOf(heightEdit.getText().toString());
				currentTruckProfile.weight = Double.valueOf(weightEdit.getText().toString());
				currentTruckProfile.length = Double.valueOf(lengthEdit.getText().toString());
				// Parsed as an integer, just as areBoundariesValid does for this field, so "2.5"
				// axles never reach this point.
				currentTruckProfile.numberOfAxes = Integer.valueOf(numberOfAxesEdit.getText().toString());
				currentTruckProfile.axleLoad = Double.valueOf(axleLoadEdit.getText().toString());
				currentTruckProfile.hazardousGood = hazardousGoodEdit.isChecked();	
			}
			catch(Exception e)
			{
				// Reports failure without persisting or showing the saved message.
				return saved; 
			}
			
			// Persists the whole list through the manager, including the entry placed above.
			truckProfileMgr.save();
			// Only the selected profile's values are pushed into the active vehicle profile.
			if ( currentTruckProfile.isSelected)
			{
				truckProfileMgr.setTruckAttributes(currentVehicleProfile);
			}
			// add a Toast to show that value has been saved
			Toast.makeText(getApplicationContext(), R.string.truck_profile_saved, Toast.LENGTH_SHORT).show();
			profileChanged = false;
			saved = true;
		}
		return saved;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// The home button returns to the map activity and clears the activities above it.
    	if (item.getItemId() == android.R.id.home)
        {
    		Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    	else if (item.getItemId() == R.id.menu_save)
        {
    		// Leaves for the manager screen only if saving succeeded; otherwise the user stays
    		// here with the field errors visible.
    		if (save())
    		{
    			Intent intent = new Intent(this, TruckProfileMgrActivity.class);
	    	  	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	  	startActivity(intent);
    		}
    		
        }
    	else if (item.getItemId() == R.id.menu_delete)
        {
    		AlertDialog.Builder alert =  AlertDialogBuilderFactory.createAlertDialog(this)
            .setMessage(R.string.truck_profile_delete_confirm)
            .setTitle(R.string.delete)
            .setCancelable(true)
            .setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// A profile that was never added, with its index equal to the profile count,
                	// has nothing to remove, so confirming only returns to the list.
                	if(profileIndex != TruckProfileMgr.Instance().getProfileCount())
                	{
	                	TruckProfile tp = TruckProfileMgr.Instance().getProfiles().get(profileIndex);
	
	                	// Deleting the selected profile also turns off the vehicle attributes and
	                	// the extended vehicle display.
	                	if (tp.isSelected)
	                	{
	                		currentVehicleProfile.setVehicleAttributesEnabled(false);
	                		Mapviewer.setShowExtendedVehicleAttributes(false);
	                	}
	                	TruckProfileMgr.Instance().removeTruckProfile(tp);
                	}
                	Intent intent = new Intent(TruckProfileActivity.this, TruckProfileMgrActivity.class);
	    	  		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	  		startActivity(intent);
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
    		alert.show();
        }
    	// Every item, including the handled ones, is also passed to the superclass, and its result
    	// is returned.
    	return super.onOptionsItemSelected(item);
    }
	
	private void startMgrActivity() {
		Intent intent = new Intent(TruckProfileActivity.this, TruckProfileMgrActivity.class);
	  	// FLAG_ACTIVITY_NO_HISTORY keeps the manager screen out of the back stack once the user
	  	// leaves it; clear-top returns to the list and leaves this screen, as saving does.
	  	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	startActivity(intent);
	  	// Hides the soft keyboard that the name field may have opened.
	  	SystemManager.Instance().showKeyboard(false, nameEdit);
	}
	
	private void saveConfirm() {
		// Unchanged or read-only profiles leave without a question.
		if (!profileChanged || !currentTruckProfile.isEditable())
		{
			startMgrActivity();
		}
		else
		{
			// With invalid input no dialog appears and the screen stays open, so the back key does
			// nothing but mark the bad field.
			if (validateAll())
			{
				// Not cancelable, so the user must answer yes or no before leaving.
				AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(this)
		            .setMessage(R.string.truck_profile_wantto_save)
		            .setTitle(R.string.save)
		            .setCancelable(false)
		            .setPositiveButton(R.string.yes,
		                new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	// Starts the manager screen and then runs save; save's result does not
		                	// change the navigation.
		                	startMgrActivity();
		                    save();
		                    
		                }
		            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	startMgrActivity();
		                }
		            });
				alert.show();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Back is always consumed here, and all leaving by back goes through saveConfirm.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveConfirm();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	/**
	 * Checks the name first and then the numeric fields in form order, returning at the first
	 * failure, so only that field gets a fresh error.
	 */
	private boolean validateAll()
	{
		if (!validateNameEdit())
			return false;
		
		if (!areBoundariesValid(widthEdit,			MIN_WIDTH_METERS,	MAX_WIDTH_METERS))
			return false;
		if (!areBoundariesValid(heightEdit,			MIN_HEIGHT_METERS,	MAX_HEIGHT_METERS))
			return false;
		if (!areBoundariesValid(weightEdit,			MIN_WEIGHT_TONS,	MAX_WEIGHT_TONS))
			return false;
		if (!areBoundariesValid(lengthEdit,			MIN_LENGTH_METERS,	MAX_LENGTH_METERS))
			return false;
		if (!areBoundariesValid(numberOfAxesEdit,	MIN_AXILE_COUNT,	MAX_AXILE_COUNT_))
			return false;
		if (!areBoundariesValid(axleLoadEdit,		MIN_AXILE_LOAD_TONS,MAX_AXILE_LOAD_TONS))
			return false;
		
		return true;
	}


	private boolean validateForEmptiness(EditText te)
	{
		boolean valid = true;
    	// Only zero length counts as empty; text made only of spaces passes here but fails parsing
    	// in areBoundariesValid.
    	if  (te.getText().length() == 0)
    	{
    		te.setError(getString(R.string.truck_profile_field_empty));
    		valid = false;
    	}
		return valid;
	}
	
	/**
	 * Returns true only for non-empty text that parses as a double (the axle count: an integer)
	 * within [valueMin, valueMax], bounds included. For example, with width limits 0..3, "3"
	 * passes and "3.1" fails. On failure it sets an error on the field.
	 */
	private boolean areBoundariesValid(EditText editText, double valueMin, double valueMax)
	{
		boolean valid = false;
		if (validateForEmptiness(editText))
    	{
			try {
	    		String currentString = editText.getText().toString();
				// The reference comparison chooses integer parsing for the axle field only; every
				// other field accepts decimals.
				double currentValue = editText == numberOfAxesEdit ? Integer.valueOf(currentString) : Double.valueOf(currentString);
				if((currentValue < valueMin || currentValue > valueMax))
				{
					editText.setError(getString(R.string.error_value_between_double, valueMin,valueMax));
					return valid;
				}
			} catch (NumberFormatException e) {
				editText.setError(getString(R.string.error_value_between_double, valueMin,valueMax));
				return valid;
			}
    		
    		valid = true;
    	}
		return valid;
	}
	
	private boolean validateNameEdit()
	{
		boolean valid = false;
		String name = nameEdit.getText().toString();
		boolean emptyName = (name.length()==0);
		TruckProfile tpi;
		// tpi is the list entry being edited, or null for a profile not yet added.
		if (profileIndex == truckProfiles.size())
		{
			tpi = null;
		}
		else
		{
			tpi = truckProfiles.get(profileIndex);
		}
		// Looks up whatever profile the manager holds under the typed name, if any.
		TruckProfile tp = truckProfileMgr.getTruckProfile(name);
		
	    	// does the name already belong to another TruckProfile than the edited one?
		boolean nameExists = (tp !=null && tp!=tpi);
	    	
		// Emptiness is reported before duplication, so an empty name shows only the empty-name
		// error.
		if  (emptyName)
		{
			nameEdit.setError(getString(R.string.truck_profile_name_empty));
		}
		else if(nameExists)
		{
			nameEdit.setError(getString(R.string.truck_profile_name_exists));
		}
		else
		{
			// Clearing the error on success removes a message left by an earlier keystroke.
			nameEdit.setError(null); // remove error message
			valid = true;
		}
	    
	    	return valid;
	}
	
	/**
	 * Validates one numeric field against its fixed range after each edit; creating it with the
	 * field and its bounds lets one class serve all six numeric fields.
	 */
	private class ValidValuesTextWatcher implements TextWatcher
	{
		private EditText editText;
		private double valueMin;
		private double valueMax;
		public ValidValuesTextWatcher(EditText et, double validValueMin, double validValueMax)
		{
			editText = et;
			valueMin = validValueMin;
			valueMax = validValueMax;
		}
		@Override
		public void afterTextChanged(Editable s)
		{
			// Every edit marks the profile as changed, even when the edit restores the old value.
			profileChanged = true;
			// The result is ignored here; only the field's error text is updated, and save checks
			// again through validateAll.
			areBoundariesValid(editText, valueMin, valueMax);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		        int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		        int count)
		{
		}
	}
	
}
