/*
 * Shows a dialog where the user picks one preferred fuel type from a radio list and any number of
 * payment methods from a checkbox list, with two header buttons switching which list is visible.
 * Clicks in either list update mCurFueltype or mCurPayments and set mIsSettingsChanged. Nothing is
 * stored until onStop, which then saves the fuel type, hands both choices to the camera activity
 * if one exists, and starts a station search. List positions map straight to enum ordinals, so the
 * fuel type string array must list types in Fueltype order.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.enums.FuelPaymentEnum;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Statistics;

import java.util.HashSet;
import java.util.Set;

public class FuelSettingsDlgFragment extends DialogFragment  {
	/**
	 * Fuel type currently chosen in the dialog; loaded from settings in onCreateView and written
	 * back only in onStop.
	 */
	private Fueltype mCurFueltype;
	/**
	 * Enum names of the checked payment methods; null until setPreferredPayment runs or saved
	 * state is restored.
	 */
	private HashSet<String> mCurPayments;
	private String mValue;
	/**
	 * Both arrays are indexed like FuelPaymentEnum.values(): enum names used for matching, and
	 * labels used for display.
	 */
	private CharSequence[] mAllPaymentsAbstractNames;
	private CharSequence[] mAllPaymentsReadableNames;
	private String mAllFuelTypes[];
	private RadioButtonListAdapter fueltypeListAdapter;
	private CheckboxListAdapter paymentListAdapter;
	/**
	 * Set by any click in either list and never reset; it gates the save in onStop.
	 */
	private boolean mIsSettingsChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_CustomDialog);
		// Restores only when no set was supplied yet, so a set given through setPreferredPayment
		// before onCreate takes precedence over saved state.
		if (savedInstanceState != null && mCurPayments == null) {
			mCurPayments = (HashSet<String>) savedInstanceState.getSerializable("mCurPayments");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the checked payments across recreation; the fuel type is not saved because
		// onCreateView reloads it from settings.
		outState.putSerializable("mCurPayments", mCurPayments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View fragmentview = inflater.inflate(R.layout.fuelsettings_fragment, container, false);
		mAllFuelTypes = getResources().getStringArray(R.array.fueltype_array);
		// Reloaded each time the view is built, so an unsaved radio choice from before recreation
		// is replaced by the stored value.
		mCurFueltype = AppSettingsManager.Instance().getPreferredFueltype();
		fueltypeListAdapter = new RadioButtonListAdapter(getActivity(),
				R.layout.iwlistpreference_view ,
				mAllFuelTypes,
				Fueltype.getIndex(mCurFueltype));

		// Both arrays follow the enum's order, so index i in either refers to
		// FuelPaymentEnum.values()[i]; the checkbox adapter relies on this.
		String[] text_array = new String[FuelPaymentEnum.values().length];
		String[] value_array = new String[FuelPaymentEnum.values().length];
		int i = 0;
		FuelPaymentEnum[] fpes = FuelPaymentEnum.values();
		// fill text array for display and value array for further logic
		// in case of FuelPaymentEnum.CASH read string from resource
		for(FuelPaymentEnum payment : fpes) {
			if (payment == FuelPaymentEnum.CASH) {
				text_array[i] = getResources().getString(R.string.cash);
			} else {
				text_array[i] = payment.getTypeId();
			}
			value_array[i++] = payment.name();
		}
		// The adapter's items are enum names, but its rows show labels from
		// mAllPaymentsReadableNames, so the two setters below must run before the list draws.
		paymentListAdapter = new CheckboxListAdapter(getActivity(), R.layout.iwlistpreference_checkbox_view, value_array);
		setAllPaymentsAbstractNames(value_array);
		setAllPaymentsReadableNames(text_array);

		final ListView fueltypelist = (ListView) fragmentview.findViewById(R.id.fuelsettings_fueltype_list);
		if (fueltypelist != null) {
			fueltypelist.setAdapter(fueltypeListAdapter);
			fueltypelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mIsSettingsChanged = true;
					// Position is used directly as a Fueltype ordinal.
					mCurFueltype = Fueltype.values()[position];
				}
			});
		}
		final ListView paymentlist = (ListView) fragmentview.findViewById(R.id.fuelsettings_payment_list);

		if (paymentlist != null) {
			paymentlist.setAdapter(paymentListAdapter);
			paymentlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
					mIsSettingsChanged = true;
				}
			});
		}
		return fragmentview;
	}

	/**
	 * Works only after onCreateView has returned a view; before that getView() is null.
	 */
	private View findViewById(int resId) {
		return getView().findViewById(resId);
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onButtonClicked(v.getId());
			}
		};

		// All three buttons share one listener that dispatches on the view id.
		findViewById(R.id.fuelsettings_fueltype_button).setOnClickListener(clickListener);
		findViewById(R.id.fuelsettings_payment_button).setOnClickListener(clickListener);
		findViewById(R.id.button_ok).setOnClickListener(clickListener);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Dismisses on the key's release (any non-down action) and consumes it; the down
				// event returns false and goes to default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("PreparkReport");
		super.onResume();
	}

	@Override 
	public void onStop() {
		Statistics.Instance().onStop();
		// Nothing is persisted unless a list was clicked; re-selecting the same fuel type still
		// counts as a change.
		if (mIsSettingsChanged) {
			// Only the fuel type goes to AppSettingsManager here; the payments reach just the
			// camera activity.
			AppSettingsManager.Instance().setPreferredFueltype(mCurFueltype);
			CameraFuelActivity cameraFuelActivity = CameraFuelActivity.Instance();
			// Instance() can return null, in which case the callback is skipped but the search
			// still runs.
			if (cameraFuelActivity != null)
			cameraFuelActivity.OnPreferredFuelTypeChanged(mCurFueltype, mCurPayments);
			FuelStationSearchManager.Instance().searchNow();
		}
		super.onStop();
	}

	/**
	 * Any exception from dismiss() is swallowed so tapping OK never propagates an error.
	 */
	private void dismissDialog() {
		try {
			dismiss();
		} catch (Exception e) {
			// do nothing
		}
	}

	public void onButtonClicked(int id) {
		final ListView fueltypeList = (ListView) findViewById(R.id.fuelsettings_fueltype_list);
		final ListView paymentList = (ListView) findViewById(R.id.fuelsettings_payment_list);
		// Both header buttons do the same toggle: a visible fuel type list is hidden and the
		// payment list shown, otherwise the reverse, so after a click exactly one list is visible
		// when both exist.
		if (id == R.id.fuelsettings_fueltype_button || id == R.id.fuelsettings_payment_button) {
			if (fueltypeList != null) {
				if (fueltypeList.getVisibility() == View.VISIBLE) {
					fueltypeList.setVisibility(View.GONE);
					if (paymentList != null) {
						paymentList.setVisibility(View.VISIBLE);
					}
				} else {
					fueltypeList.setVisibility(View.VISIBLE);
					if (paymentList != null) {
						paymentList.setVisibility(View.GONE);
					}
				}
			}
		}
		if (id == R.id.button_ok) {
			dismissDialog();
		}
	}

	public CharSequence[] getAllPaymentsReadableNames(){
		return mAllPaymentsReadableNames;
	}

	public void setValue(String value)
	{
		mValue= value;
	}

	public void setAllPaymentsReadableNames(CharSequence[] entries)
	{
		mAllPaymentsReadableNames= entries;
	}

	public void setAllPaymentsAbstractNames(CharSequence[] entryValues)
	{
		mAllPaymentsAbstractNames= entryValues;
	}

	public CharSequence[] getAllPaymentAbstractNames(){
		return mAllPaymentsAbstractNames;
	}

	/**
	 * Scans from the end, so with duplicate names the last matching index wins; returns -1 for a
	 * null value, unset names, or no match.
	 */
	public int findIndexOfValue(String value) {
		if (value != null && mAllPaymentsAbstractNames != null) {
			for (int i = mAllPaymentsAbstractNames.length - 1; i >= 0; i--) {
				if (mAllPaymentsAbstractNames[i].equals(value))
					return i;
			}
		}
		return -1;
	}

	public String getValue() { return mValue; }

	public void setPreferredFueltype(Fueltype preferredFueltype) {
		mCurFueltype = preferredFueltype;
	}

	/**
	 * Copies into a new set, so later changes on either side do not affect the other; a null
	 * argument throws from addAll.
	 */
	public void setPreferredPayment(Set<String> fuelstopPayments) {
		mCurPayments = new HashSet<String>();
		mCurPayments.addAll(fuelstopPayments);

	}

	/**
	 * Renders each fuel type with a radio button checked only at mCurFueltype's ordinal; a click
	 * on the row, text or button selects that position and redraws the list so the previous choice
	 * unchecks.
	 */
	public class RadioButtonListAdapter extends ArrayAdapter<CharSequence> {

		private Context context;
		private int index;
		private int resId;

		public RadioButtonListAdapter(Context context, int textViewResourceId,
									  CharSequence[] objects, int selected) {
			super(context, textViewResourceId, objects);
			index = selected;
			this.context = context;
			resId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The context must be an Activity; every call inflates a new row and ignores
			// convertView.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View row = inflater.inflate(resId, parent, false);

			TextView tv = (TextView) row.findViewById(R.id.item);
			final RadioButton tb = (RadioButton) row.findViewById(R.id.ckbox);

			row.setId(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tb.setChecked(true);
					mCurFueltype = Fueltype.values()[position];
					mIsSettingsChanged = true;
					// Redrawing re-runs the ordinal check below for every row, which is what
					// clears the old selection.
					notifyDataSetChanged();
				}});
			row.setBackgroundResource(R.drawable.selector_default_list);
			tv.setText(getItem(position));
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tb.setChecked(true);
					mCurFueltype = Fueltype.values()[position];
					mIsSettingsChanged = true;
					notifyDataSetChanged();
				}
			});
			// Compares position with the ordinal, which only works while the string array order
			// equals Fueltype order.
			if(position == mCurFueltype.ordinal())
				tb.setChecked(true);
			else
				tb.setChecked(false);
			tb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tb.setChecked(true);
					mCurFueltype = Fueltype.values()[position];
					mIsSettingsChanged = true;
					notifyDataSetChanged();
				}
			});
			return row;
		}
	}

	/**
	 * Renders each payment method with a checkbox reflecting mCurPayments; every click flips
	 * membership of that enum name in the set.
	 */
	public class CheckboxListAdapter extends ArrayAdapter<CharSequence> {

		private Context context;
		private int resId;

		public CheckboxListAdapter(Context context, int textViewResourceId,
									  CharSequence[] objects ) {
			super(context, textViewResourceId, objects);
			this.context = context;
			resId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View row = inflater.inflate(resId, parent, false);
			TextView tv = (TextView) row.findViewById(R.id.item);
			final CheckBox cb = (CheckBox) row.findViewById(R.id.ckbox);
			row.setId(position);
			row.setBackgroundResource(R.drawable.selector_default_list);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Row and text clicks toggle the box by hand, while the box's own click has
					// already toggled itself and only reads the new state.
					boolean checked = !cb.isChecked();
					cb.setChecked(checked);
					mIsSettingsChanged = true;
					FuelPaymentEnum payment = FuelPaymentEnum.values()[position];
					if(checked) {
						// mCurPayments is created in setPreferredPayment and kept across
						// recreation, so that must be called before the list is first shown or
						// these calls and the contains check below throw.
						mCurPayments.add(payment.name());
					} else {
						mCurPayments.remove(payment.name());
					}
				}
			});
			// The label comes from the readable names rather than the adapter's items, so position
			// must stay within that array.
			tv.setText(mAllPaymentsReadableNames[position]);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = !cb.isChecked();
					cb.setChecked(checked);
					mIsSettingsChanged = true;
					FuelPaymentEnum payment = FuelPaymentEnum.values()[position];
					if(checked) {
						mCurPayments.add(payment.name());
					} else {
						mCurPayments.remove(payment.name());
					}
				}
			});
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = cb.isChecked();
					FuelPaymentEnum payment = FuelPaymentEnum.values()[position];
					mIsSettingsChanged = true;
					if(checked) {
						mCurPayments.add(payment.name());
					} else {
						mCurPayments.remove(payment.name());
					}
				}
			});

			// set checkbox checked if contained in User Settings
			if(mCurPayments.contains(mAllPaymentsAbstractNames[position].toString())) {
				cb.setChecked(true);
			}
			return row;
		}
	}
}
