/*
 * Shows an upgrade hint dialog with one or two texts and buttons to open the product screen or to
 * close. A static set records which kinds of hint were created. Callers ask shouldOpenDialog
 * before creating one, and reset empties the set so every kind can appear again. The hint kind and
 * texts travel in the fragment arguments, which onCreateView reads to fill the view and to log the
 * kind.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.maptrip.enums.UpgradeInfo;
import de.velravik.maptripapplib.R;
import de.velravik.util.Statistics;

import java.util.EnumSet;
import java.util.Set;

/**
 * Hint that a feature (speed cameras, traffic, fuel prices) comes with an upgrade or is on test;
 * its buy button opens the store. Each kind of hint is offered once per map session.
 */
public class UpgradeDlgFragment extends DialogFragment {

	/** The kinds of hint shown since the last reset. */
	private static final Set<UpgradeInfo> shownInfos = EnumSet.noneOf(UpgradeInfo.class);

	/**
	 * Builds a dialog without arguments; onCreateView then leaves the texts as in the layout and
	 * logs nothing.
	 */
	public UpgradeDlgFragment() {
	}

	public UpgradeDlgFragment(UpgradeInfo info, String text1, String text2) {
		Bundle args = new Bundle();
		args.putString("info", info.name());
		args.putString("text1", text1);
		args.putString("text2", text2);
		setArguments(args);
		// A hint counts as shown as soon as it is constructed, not when it is displayed. The set
		// is shared by all instances and the static methods, so every access locks it.
		synchronized (shownInfos) {
			shownInfos.add(info);
		}
	}

	/**
	 * True when this kind of hint was not shown yet in this session.
	 */
	public static boolean shouldOpenDialog(UpgradeInfo info) {
		synchronized (shownInfos) {
			return !shownInfos.contains(info);
		}
	}

	/**
	 * A new map session offers every hint again.
	 */
	public static void reset() {
		synchronized (shownInfos) {
			shownInfos.clear();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_CustomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upgrade_view, container, false);
		Bundle args = getArguments();
		if (args != null) {
			((TextView) view.findViewById(R.id.upgrade_text_1)).setText(args.getString("text1"));
			TextView text2 = (TextView) view.findViewById(R.id.upgrade_text_2);
			text2.setText(args.getString("text2"));
			// Only a null second text hides its view; an empty string still leaves it visible.
			text2.setVisibility(args.getString("text2") == null ? View.GONE : View.VISIBLE);
			Statistics.Instance().trackActivity("Upgrade_" + args.getString("info"));
		}
		view.findViewById(R.id.upgrade_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// through the activity, which marks the switch as no leaving of the app
				getActivity().startActivity(new Intent(getActivity(), ProductsActivity.class));
				// Dismisses even if the state was already saved, which can happen once the product
				// activity starts covering this one.
				dismissAllowingStateLoss();
			}
		});
		view.findViewById(R.id.upgrade_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		return view;
	}
}
