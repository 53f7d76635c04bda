/*
 * Lets the user set five accessibility attributes (stairs, incline, width, passage width,
 * pavement) and, when the activity stops, activates the vehicle profile whose name encodes those
 * values. Each attribute is shown in a read-only EditText; clicking it opens a single-choice
 * dialog, and the chosen index is written back through setAttribute. Three preset buttons fill all
 * five attributes at once, and highlightButton keeps one of them pressed. onResume parses the
 * active profile's name back into the attributes and picks the preset to highlight, and onStop
 * builds the name again from the current values.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.velravik.android.maptripapi.Internal;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.maptrip.access.AccessProfileAttribute;
import de.velravik.maptrip.access.AttributeIncline;
import de.velravik.maptrip.access.AttributePassageWidth;
import de.velravik.maptrip.access.AttributePavement;
import de.velravik.maptrip.access.AttributeStairs;
import de.velravik.maptrip.access.AttributeWidth;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for setting one or multiple access profile attributes.
 */
public class AccessProfileActivity extends AppActivity {
    /**
     * Number of values a profile name must split into in onResume, one per attribute field below.
     */
    private final int PROFILE_ATTRIBUTES_COUNT = 5;

    /**
     * Each attribute holds its current value and is paired with the EditText of the same suffix,
     * which always shows that value's text form.
     */
    AccessProfileAttribute mAttributeStairs;
    AccessProfileAttribute mAttributeIncline;
    AccessProfileAttribute mAttributePassageWidth;
    AccessProfileAttribute mAttributeWidth;
    AccessProfileAttribute mAttributePavement;

    /**
     * Taken from the optional intent extra; when true, onStop makes two Internal.function1 calls
     * after activating the profile.
     */
    private boolean mIsAccessSchlender = false;

    private EditText mEditPavement;
    private EditText mEditStairs;
    private EditText mEditIncline;
    private EditText mEditWidth;
    private EditText mEditPassageWidth;

    private Button mButtonNoLimits;
    private Button mButtonDin;
    private Button mButtonIndividual;
    /**
     * The three preset buttons that highlightButton walks; filled at the end of onCreate, before
     * any touch or onResume can call highlightButton.
     */
    private List<Button> mButtons;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home item returns to the map activity, with CLEAR_TOP bringing an
        // existing instance forward and closing activities above it; the super call still runs
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Without the extra the flag keeps its false default.
        if (intent.hasExtra("is_access_schlender")) {
            mIsAccessSchlender = intent.getBooleanExtra("is_access_schlender", false);
        }

        // Each attribute is built from its own string-array resource of values.
        mAttributeStairs = new AttributeStairs(
                getResources().getStringArray(R.array.access_profile_stairs_values));
        mAttributeIncline = new AttributeIncline(
                getResources().getStringArray(R.array.access_profile_incline_values));
        mAttributePassageWidth = new AttributePassageWidth(
                getResources().getStringArray(R.array.access_profile_passage_width_values));
        mAttributeWidth = new AttributeWidth(
                getResources().getStringArray(R.array.access_profile_width_values));
        mAttributePavement = new AttributePavement(
                getResources().getStringArray(R.array.access_profile_pavement_values));

        setContentView(R.layout.accessprofile_view);

        mEditStairs = (EditText) findViewById(R.id.access_profile_stairs_edit);
        mEditIncline = (EditText) findViewById(R.id.access_profile_incline_edit);
        mEditWidth = (EditText) findViewById(R.id.access_profile_width_edit);
        mEditPassageWidth = (EditText) findViewById(R.id.access_profile_passage_width_edit);
        mEditPavement = (EditText) findViewById(R.id.access_profile_pavement_edit);

        // Not focusable, so the soft keyboard never edits these boxes; values change only through
        // the click dialog, the preset buttons or onResume.
        mEditStairs.setFocusable(false);
        mEditIncline.setFocusable(false);
        mEditWidth.setFocusable(false);
        mEditPassageWidth.setFocusable(false);
        mEditPavement.setFocusable(false);

        setEditBoxClickListener(mEditStairs, mAttributeStairs, getString(R.string.access_profile_stairs),
                getString(R.string.access_profile_stairs_description));
        setEditBoxClickListener(mEditIncline, mAttributeIncline, getString(R.string.access_profile_incline),
                getString(R.string.access_profile_incline_description));
        setEditBoxClickListener(mEditWidth, mAttributeWidth, getString(R.string.access_profile_width),
                getString(R.string.access_profile_width_description));
        setEditBoxClickListener(mEditPassageWidth, mAttributePassageWidth, getString(R.string.access_profile_passage_width),
                getString(R.string.access_profile_passage_width_description));
        setEditBoxClickListener(mEditPavement, mAttributePavement, getString(R.string.access_profile_pavement),
                getString(R.string.access_profile_pavement_description));

        mButtonNoLimits = (Button) findViewById(R.id.access_profile_no_limitations);
        // onTouch runs for every event of a gesture, so the preset is applied on the press itself;
        // returning true consumes the events, so no click follows.
        mButtonNoLimits.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                highlightButton(mButtonNoLimits);

                setAttribute(mEditStairs, mAttributeStairs, mAttributeStairs.getNotRelevantValue());
                setAttribute(mEditIncline, mAttributeIncline, mAttributeIncline.getNotRelevantValue());
                setAttribute(mEditWidth, mAttributeWidth, mAttributeWidth.getNotRelevantValue());
                setAttribute(mEditPassageWidth, mAttributePassageWidth, mAttributePassageWidth.getNotRelevantValue());
                setAttribute(mEditPavement, mAttributePavement, mAttributePavement.getNotRelevantValue());

                return true;
            }
        });

        mButtonDin = (Button) findViewById(R.id.access_profile_din);
        mButtonDin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                highlightButton(mButtonDin);

                setAttribute(mEditStairs, mAttributeStairs, mAttributeStairs.getDinValue());
                setAttribute(mEditIncline, mAttributeIncline, mAttributeIncline.getDinValue());
                setAttribute(mEditWidth, mAttributeWidth, mAttributeWidth.getDinValue());
                setAttribute(mEditPassageWidth, mAttributePassageWidth, mAttributePassageWidth.getDinValue());
                setAttribute(mEditPavement, mAttributePavement, mAttributePavement.getDinValue());

                return true;
            }
        });

        mButtonIndividual = (Button) findViewById(R.id.access_profile_custom);
        // Individual keeps the values already shown and only seeds DIN values when nothing has
        // been filled in yet.
        mButtonIndividual.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                highlightButton(mButtonIndividual);

                // The stairs box alone serves as the marker for an empty form, since presets and
                // onResume fill all five boxes together.
                if (mEditStairs.getText().length() == 0) {
                    setAttribute(mEditStairs, mAttributeStairs, mAttributeStairs.getDinValue());
                    setAttribute(mEditIncline, mAttributeIncline, mAttributeIncline.getDinValue());
                    setAttribute(mEditWidth, mAttributeWidth, mAttributeWidth.getDinValue());
                    setAttribute(mEditPassageWidth, mAttributePassageWidth, mAttributePassageWidth.getDinValue());
                    setAttribute(mEditPavement, mAttributePavement, mAttributePavement.getDinValue());
                }

                return true;
            }
        });

        // The custom font is optional; if setting it throws, the error is logged and the buttons
        // keep their default typeface.
        Typeface font = ResourceManager.Instance().getFont();

        if (font != null) {
            try {
                mButtonNoLimits.setTypeface(font);
                mButtonDin.setTypeface(font);
                mButtonIndividual.setTypeface(font);
            } catch (Exception e) {
                Log.e("MapActivity", "custom typeface exception");
                e.printStackTrace();
            }
        }

        mButtons = new ArrayList<Button>();
        mButtons.add(mButtonDin);
        mButtons.add(mButtonIndividual);
        mButtons.add(mButtonNoLimits);
    }

    /**
     * Shows the description above a single-choice list of the attribute's values with units; -1
     * preselects nothing, and the listener gets the tapped position, which setEditBoxClickListener
     * passes on as the index to setAttribute.
     */
    private void showSelectProfileValueDialog(Context context, String title, String description,
            final AccessProfileAttribute attribute, final android.content.DialogInterface.OnClickListener listener) {

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView myText = new TextView(context);
        myText.setText(description);

        layout.addView(myText);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setView(layout);

        List<String> possibleValues = attribute.getPossibleValuesWitUnit(context);

        String[] valueArray = new String[possibleValues.size()];
        possibleValues.toArray(valueArray);
        alert.setSingleChoiceItems(valueArray, -1, listener);
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Profile names look like W_<width>_I_<incline>_S_<pavement>_H_<stairs>_P_<passage width>,
        // as built in activateAccessProfile. Names of any other form leave the attributes as they
        // are.
        String name = VehicleProfile.getActiveProfile().getProfileName();

        if (name.startsWith("W_")) {
            // After dropping "W_", splitting on runs of W, I, S, H, P and underscore yields the
            // values, e.g. "W_90_I_6_S_2_H_0_P_120" becomes "90_I_6_S_2_H_0_P_120", then ["90",
            // "6", "2", "0", "120"]. A name that splits into any other count is ignored.
            name = name.substring(2);
            String delims = "[WISHP_]+";
            String[] values = name.split(delims);
            if (values.length == PROFILE_ATTRIBUTES_COUNT) {
                setAttribute(mEditWidth, mAttributeWidth, values[0]);
                setAttribute(mEditIncline, mAttributeIncline, values[1]);
                setAttribute(mEditPavement, mAttributePavement, values[2]);
                setAttribute(mEditStairs, mAttributeStairs, values[3]);
                setAttribute(mEditPassageWidth, mAttributePassageWidth, values[4]);
            }
        }

        // All five at "-1" counts as no limits; this test runs first, so it wins even if those
        // values were also the DIN values. Otherwise all five at DIN selects DIN, and any other
        // mix selects Individual.
        if (     mAttributeWidth.getCurrentValue().compareTo("-1") == 0
              && mAttributeIncline.getCurrentValue().compareTo("-1") == 0
              && mAttributePassageWidth.getCurrentValue().compareTo("-1") == 0
              && mAttributePavement.getCurrentValue().compareTo("-1") == 0
              && mAttributeStairs.getCurrentValue().compareTo("-1") == 0) {

            highlightButton(mButtonNoLimits);

        } else if (   mAttributeWidth.isDinValue()
                    && mAttributeIncline.isDinValue()
                    && mAttributePassageWidth.isDinValue()
                    && mAttributePavement.isDinValue()
                    && mAttributeStairs.isDinValue()) {

            highlightButton(mButtonDin);
        }
        else {
            highlightButton(mButtonIndividual);
        }
    }

    /**
     * Looks up profiles by the encoded name and activates the first match; when none exists, the
     * active profile stays unchanged.
     */
    private void activateAccessProfile(String width, String inclination, String surface, String height, String passageWidth) {
        String profileName="W_" + width + "_I_" + inclination + "_S_" + surface + "_H_" + height + "_P_" + passageWidth;

        Iterable<VehicleProfile> foundProfileList = VehicleProfile.getVehicleProfileIteratorByName(profileName);

        if (foundProfileList.iterator().hasNext()) {
            foundProfileList.iterator().next().setAsActiveProfile();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pavement fills the S part and stairs the H part, the same positions onResume reads them
        // back from.
        activateAccessProfile(
                mAttributeWidth.getCurrentValue(),
                mAttributeIncline.getCurrentValue(),
                mAttributePavement.getCurrentValue(),
                mAttributeStairs.getCurrentValue(),
                mAttributePassageWidth.getCurrentValue());
        // Runs only when the activity was started with the flag set, and only after the profile
        // change above.
        if (mIsAccessSchlender) {
            Internal.function1(1001,"");
            Internal.function1(1000,"");
        }
    }

    /**
     * Sets the given index for an attribute and writes the selected text to the given editbox.
     * @param view The editbox where the selected string will be written.
     * @param indexValidValues The index of the selected string.
     */
    private void setAttribute(EditText view,
            AccessProfileAttribute attribute,
            int indexValidValues) {
        // The index is the dialog's position in getPossibleValuesWitUnit; the box gets the
        // attribute's formatted text rather than the index.
        attribute.setCurrentValueByIndex(indexValidValues);
        if (view != null) {
            view.setText(attribute.currentValueToText(this));
        }
    }

    /**
     * Sets the given string for an attribute and writes the same string to the given editbox.
     * @param view The editbox where the selected text i written.
     * @param value The string to use.
     */
    private void setAttribute(EditText view,
            AccessProfileAttribute attribute,
            String value) {

        // Used with raw values from a parsed profile name or a preset getter; the box then shows
        // currentValueToText of the stored value.
        attribute.setCurrentValue(value);
        
        if (view != null) {
            view.setText(attribute.currentValueToText(this));
        }
    }

    /**
     * Highlight the given button and disable highlighting of every other button.
     * @param buttonToHighlight The button to highlight.
     */
    private void highlightButton(Button buttonToHighlight) {
        // setPressed serves as a lasting highlight; buttons are compared by reference, so exactly
        // one of the three ends up pressed.
        for (Button currentButton : mButtons) {
            if (currentButton == buttonToHighlight) {
                currentButton.setPressed(true);
            } else {
                currentButton.setPressed(false);
            }
        }
    }

    /**
     * Sets the onClickListener for editboxes.
     * @param textField the editbox to set the listener to
     * @param attribute the attribute which will be changed by using this editbox
     * @param title the title of the dialog
     * @param description the explanation of the dialog
     */
    private void setEditBoxClickListener(final EditText textField,
            final AccessProfileAttribute attribute,
            final String title,
            final String description) {

        textField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSelectProfileValueDialog(v.getContext(), title, description, attribute, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any manual choice marks the form as Individual, even when the picked
                        // value equals the preset value.
                        setAttribute(textField, attribute, which);

                        highlightButton(mButtonIndividual);

                        // The single-choice list stays open after a tap unless dismissed here, so
                        // one pick closes the dialog.
                        dialog.dismiss();
                    }
                });
            }
        });
    }
}
