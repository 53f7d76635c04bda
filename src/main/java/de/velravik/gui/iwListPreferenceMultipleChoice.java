package de.velravik.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.velravik.maptripapplib.R;
import de.velravik.util.Log;

/**
 * Multiple-choice variant: every row click replaces mValue with that row's single value, and the
 * dialog stays open.
 */
public class iwListPreferenceMultipleChoice extends Preference  {

	private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private Dialog dialog;
    private String mValue;
	
    
    public iwListPreferenceMultipleChoice(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }
    
    @Override
    protected void onClick()
    {	
    	Log.i("iwListPreferenceMultipleChoice","val " + getValue() +  " key " + getKey());
    	
    	// No index is passed in, so no checkbox starts checked.
    	ArrayAdapter<CharSequence> listAdapter = new iwListPreferenceMultipleChoiceArrayAdapter(this, getContext(),R.layout.iwlistpreference_checkbox_view, getEntries());
    	
    	AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getContext());
		builder.setTitle(getTitle());
		builder.setAdapter(listAdapter,  new DialogInterface.OnClickListener() {
               
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = dialog.toString();
			}
        });
    	
		dialog = AlertDialogBuilderFactory.createDialog(builder);
    	dialog.show();
    	    	
    	super.onClick();
    }
    
    
   
	 public class iwListPreferenceMultipleChoiceArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {

	        private Context context;
	        private int resId;
	        private iwListPreferenceMultipleChoice preference;

	        public iwListPreferenceMultipleChoiceArrayAdapter(iwListPreferenceMultipleChoice pref, Context context, int textViewResourceId, CharSequence[] objects) {
	            super(context, textViewResourceId, objects);
	           	this.context = context;
	            this.resId = textViewResourceId;
	            preference = pref;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // The context must be an Activity, or this cast throws.
	            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	            View row = inflater.inflate(resId, parent, false);
	            // The row id is its position, which onClick uses to index the entry value array.
	            row.setId(position);
	            row.setOnClickListener(this);
	            row.setBackgroundResource(R.drawable.selector_default_list);
	            
	            TextView tv = (TextView)row.findViewById(R.id.item);
	            tv.setText(getItem(position));
	            
	            CheckBox checkBox = (CheckBox)row.findViewById(R.id.ckbox);
	            
	            
	            return row;
	        }

			@Override
			public void onClick(View v) {
				// The entry value array must be at least as long as the entries, or this index
				// goes out of bounds.
				CharSequence val = getEntryValues()[v.getId()];
				
				OnPreferenceChangeListener changeListener = preference.getOnPreferenceChangeListener();
				// The value is set before the listener is told, so a listener cannot prevent the
				// change.
				preference.setValue((String)val);
				
				if (changeListener != null) {
					changeListener.onPreferenceChange(preference, val);
				}
			  }
	    }
	 
	
	 
	 /**
     * Returns the entries to be used in the list.
     *
     * @return The list of entries
     */
    public CharSequence[] getEntries() {
        return mEntries;
    }

    
    
    /**
     * Sets the value of the key. This should be one of the entries in
     * {@link #getEntryValues()}. 
     *
     * @param value The value to set for the key.
     */
    public void setValue(String value) {
        mValue = value;
    }
    
    
    /**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.
     * <p>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues(CharSequence[])}.
     *
     * @param entries The entries.
     */
    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    /**
     * Sets the array to be used for values for the preference. The
     * values should be real Strings, i.e. in the way they will be passed
     * to setValue.
     *
     * @see #setEntries(CharSequence[])
     *
     * @param entryValues The array to be used as values.
     */
    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }
    
    /**
     * Returns the array of values for the preference.
     *
     * @return The array of values.
     */
    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }
    
    /**
     * Searches from the end, so with duplicate values the last index is returned; -1 means not
     * found or no values.
     */
    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public String getValue() {
    	return mValue;
    }

	public Dialog getDialog() {
		return dialog;
	}
	   
}
