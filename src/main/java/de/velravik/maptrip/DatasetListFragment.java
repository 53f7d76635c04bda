/*
 * Dialog in which the user ticks countries of the map data set and confirms the choice to the
 * DataDownloadActivity that hosts it. onCreateView takes the country list from that activity's
 * DataSetHelper, seeds each doInstall and attaches an adapter that reports back to this fragment.
 * Checkbox clicks and OK first pass through the fragment and are then forwarded to the activity,
 * which must implement DataSetListAdapterListener.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.velravik.android.api.extension.DataSetCountry;
import de.velravik.android.api.extension.DataSetHelper;
import de.velravik.maptrip.adapter.DatasetListAdapter;
import de.velravik.maptripapplib.R;

import java.util.List;

/**
 * Country selection of the map download: the countries of the data set with their size, the
 * installed ones checked. OK hands the selection to the download screen
 * (DataSetListAdapterListener.onDownloadConfirmed); with changes but no country left it stays
 * open.
 */
public class DatasetListFragment extends DialogFragment implements DatasetListAdapter.DataSetListAdapterListener {

	private List<DataSetCountry> countryList;
	private DatasetListAdapter.DataSetListAdapterListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no title bar, and since the dialog cannot be cancelled, back presses and
		// outside taps do not close it.
		setStyle(STYLE_NO_TITLE, 0);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dataset_list_view, container, false);
		DataSetHelper dsHelper = ((DataDownloadActivity) getActivity()).getDatasetHelper();
		// With no helper there is nothing to list and the dialog closes; dismissAllowingStateLoss
		// also works after the state has been saved.
		if (dsHelper == null) {
			dismissAllowingStateLoss();
			return view;
		}
		// The host activity must implement the listener, otherwise this cast throws a
		// ClassCastException.
		listener = (DatasetListAdapter.DataSetListAdapterListener) getActivity();
		countryList = dsHelper.getCountryData();
		// the selection starts as the installed state, so without changes nothing is downloaded
		if (savedInstanceState == null) {
			for (DataSetCountry c : countryList) {
				c.doInstall = c.isInstalled;
			}
		}
		((ListView) view.findViewById(R.id.dataset_list)).setAdapter(new DatasetListAdapter(getActivity(), countryList, this));
		view.findViewById(R.id.dataset_list_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadConfirmed(countryList);
			}
		});
		return view;
	}

	@Override
	public void onCheckBoxClicked(DataSetCountry map, boolean prefered) {
		// The fragment sets the flag before telling the activity, so both see the new choice.
		map.doInstall = prefered;
		listener.onCheckBoxClicked(map, prefered);
	}

	@Override
	public void onDownloadConfirmed(List<DataSetCountry> listtodownload) {
		// Example: three countries installed and all three unticked gives installCountries 0 and
		// installChanges 3, so OK does nothing. An untouched list gives 0 changes, so the dialog
		// closes and passes on an unchanged selection.
		int installCountries = 0;
		int installChanges = 0;
		for (DataSetCountry c : listtodownload) {
			if (c.doInstall)
				installCountries++;
			if (c.doInstall != c.isInstalled)
				installChanges++;
		}
		// removing every country is no selection: keep asking
		if (installChanges > 0 && installCountries == 0)
			return;
		dismissAllowingStateLoss();
		listener.onDownloadConfirmed(listtodownload);
	}
}
