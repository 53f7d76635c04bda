/*
 * Base fragment: view lookups return null without a view; back handling defaults to not consumed.
 */
package de.velravik.maptrip;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class AppFragment extends Fragment {

	
	protected View findViewById(int id) {
		return (getView() == null) ? null : getView().findViewById(id);
	}
	
	public boolean onBackPressed() {
		return false;
	}
}
