/*
 * Warning dialog for one HorizontWaypoint passed to the constructor. onViewCreated fills the
 * image, title and distance from HorizontHelper and the waypoint's DISTANCE_TO_CURRENT_POS
 * attribute. It then closes on a tap or after SHOW_DURATION_MILLISEC through closeHandler.
 * onDestroyView resets that timer and drops it.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

/**
 * Warning about a hazard on the most probable path ahead (jam end, sharp curve, wrong-way driver,
 * ...): warning image, title and distance. It closes itself after a few seconds or on a tap and
 * reports its dismissal under dialog id 10005.
 */
public class HorizontWarningDlgFragment extends AppDialogFragment {

	/**
	 * The dialog closes by itself after 8 seconds.
	 */
	private static final int SHOW_DURATION_MILLISEC = 8000;

	/**
	 * Set only by the one-argument constructor and not saved, so it is null after a recreation.
	 */
	private HorizontWaypoint wpt;
	private TimeoutHandler closeHandler;

	/**
	 * Used when the system recreates the dialog; without a waypoint it closes at once.
	 */
	public HorizontWarningDlgFragment() {
	}

	public HorizontWarningDlgFragment(HorizontWaypoint wpt) {
		this.wpt = wpt;
	}

	@Override
	public int getDialogId() {
		return Constants.DIALOG_FRAGMENT_HORIZONT_WARNING;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.horizont_warning_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (wpt == null) {
			dismissAllowingStateLoss();
			return;
		}
		Statistics.Instance().trackActivity("HorizontWarning");

		ImageView image = (ImageView) findViewById(R.id.horizont_warning_image);
		int imageRes = HorizontHelper.getHorizontWarningImage(wpt.type);
		// -1 means there is no specific warning image, so the waypoint's general icon is tried
		// next; with neither, the image view is hidden.
		if (imageRes == -1) {
			imageRes = HorizontHelper.getHorizontIcon(wpt);
		}
		if (imageRes != -1) {
			image.setImageResource(imageRes);
		} else {
			image.setVisibility(View.GONE);
		}

		int titleRes = HorizontHelper.getHorizontTitle(wpt);
		((TextView) findViewById(R.id.horizont_warning_title)).setText(
				titleRes != -1 ? getString(titleRes) : wpt.waypoint.getName());

		// Read once, so the shown distance does not count down while the dialog is open; it is
		// divided by METER_MILES when the unit system is not metres.
		double distance = UserAttributeHelper.getDouble(wpt.waypoint, "DISTANCE_TO_CURRENT_POS");
		if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
			distance = distance / Constants.METER_MILES;
		}
		((TextView) findViewById(R.id.horizont_warning_distance)).setText(Util.formatLength(distance));

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});

		closeHandler = new TimeoutHandler();
		closeHandler.addListener(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				try {
					// The timeout may fire when the dialog can no longer be dismissed, and any
					// exception is ignored.
					dismissAllowingStateLoss();
				} catch (Exception e) {
				}
			}
		});
		closeHandler.start(SHOW_DURATION_MILLISEC);
	}

	@Override
	public void onDestroyView() {
		if (closeHandler != null) {
			// The reset runs before super.onDestroyView, so a pending timeout is cleared as the
			// view goes.
			closeHandler.reset();
			closeHandler = null;
		}
		super.onDestroyView();
	}
}
