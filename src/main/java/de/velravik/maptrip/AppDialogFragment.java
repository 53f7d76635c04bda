/*
 * Supplies the shared base for the app's dialog fragments. It gives them a no-title style and
 * keeps the activity they attach to. On dismiss it reports the subclass's dialog id to that
 * activity when the activity implements IDialogFragmentListener and the id is not -1.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import de.velravik.maptripapplib.R;

public abstract class AppDialogFragment extends DialogFragment {

	/**
	 * Set in onAttach and read in onDismiss to find the listener.
	 */
	private Activity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(
			DialogFragment.STYLE_NO_TITLE, 
		    R.style.AppTheme_NoTitleBar_NoBackground);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// => onDismiss wird von Android automatisch getriggert
		// wenn dismiss() in einem DialogFragment aufgerufen wird
		if (mActivity instanceof IDialogFragmentListener) {
			// A dialog id of -1 means no dismiss notification.
			if (this.getDialogId()!=-1)
				 ((IDialogFragmentListener) mActivity).onDismissDialogFragment(this.getDialogId());
		}
	}

	/**
	 * Returns null before the view exists or after it is destroyed.
	 */
	protected View findViewById(int id) {
		return (getView() == null) ? null : getView().findViewById(id);
	}

	protected void requestFocusById(int id) {
		View view = findViewById(id);
		if (view != null) {
			view.requestFocus();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// starts the activity with the same slide-in animation as AppActivity
	@Override
	public void startActivity(Intent intent) {
		// If the host is an AppActivity, its startActivity override runs first; the slide-in
		// transition is then set again on the host.
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
	}

	/**
	 * Each subclass names its dialog; -1 means the host is not told of the dismiss.
	 */
	public abstract int getDialogId(); // abstract => erzwungene Deklaration
}
