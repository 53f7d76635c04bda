/*
 * Shows the evacuation start screen as a dialog and forwards its button presses to the host
 * activity. The root layout is inflated invisible and only made visible in onViewCreated once
 * AppSettingsManager is available; at that point updateButtons wires the click listeners, and
 * before it does nothing. Evacuate sends an "evacuate" message to an IDialogFragmentListener host,
 * exit opens the host's exit-application dialog, and menu opens settings. The back key cannot
 * dismiss the dialog, and a dismissal by any other means is reported to the host.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Constants;
import de.velravik.util.Log;
import de.velravik.util.Statistics;

public class EvacuationDlgFragment extends AppDialogFragment {

	/**
	 * Set in onViewCreated just before the first updateButtons call; earlier calls do nothing
	 * because the buttons do not exist yet.
	 */
	private boolean dontUpdateButtonsBeforeOnCreate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_NoTitleBar_NoBackground);
	}

	@Override
	public int getDialogId() {
		return Constants.DIALOG_FRAGMENT_EVACUATION;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (SystemManager.Instance() == null)
			return;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.evacuation_view, container, false);
		// Stays invisible if onViewCreated returns early because AppSettingsManager is missing.
		view.findViewById(R.id.layout_root).setVisibility(View.INVISIBLE);
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.i("EvacuationDlgFragment", "onDismiss");
		super.onDismiss(dialog);
		
		Activity activity = getActivity();
		// The host is only notified when it implements IDialogFragmentListener, and it receives
		// this dialog's id.
		if (activity instanceof IDialogFragmentListener) {
			((IDialogFragmentListener)activity).onDismissDialogFragment(Constants.DIALOG_FRAGMENT_EVACUATION);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (AppSettingsManager.Instance() == null)
			return;
		
		findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
		
		Statistics.Instance().trackActivity("Evacuation");

		
		// -1 means no color is configured, so the layout background is kept.
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1) {
			getView().setBackgroundColor(color);
		}

		dontUpdateButtonsBeforeOnCreate = true;
		updateButtons();
		
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
             public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The exit dialog opens on the press; returning true for every back event, press
                // and release alike, consumes it so back never closes this dialog.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            		((CompanionActivity) getActivity()).showExitApplicationDialog();
                }
	        	return keyCode == KeyEvent.KEYCODE_BACK;
             }
            });

	}

	/**
	 * Can be called again to rewire the listeners. button_evacuate and button_exit_full must exist
	 * in the layout; button_evacuate2, button_menu and button_menu_full are optional.
	 */
	public void updateButtons() {
		if (dontUpdateButtonsBeforeOnCreate) {
			findViewById(R.id.button_evacuate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EvacuationDlgFragment.this.onButtonClicked(v);
				}
			});
			
			View v = findViewById(R.id.button_evacuate2);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EvacuationDlgFragment.this.onButtonClicked(v);
					}
				});
			}
	
			v = findViewById(R.id.button_menu);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EvacuationDlgFragment.this.onButtonClicked(v);
					}
				});
			}
	
			v = findViewById(R.id.button_menu_full);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EvacuationDlgFragment.this.onButtonClicked(v);
					}
				});
			}
	
			findViewById(R.id.button_exit_full).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EvacuationDlgFragment.this.onButtonClicked(v);
				}
			});
		}
	}
	
	protected void onButtonClicked(View v) {
		int nId = v.getId();
		onButtonClicked(nId);
	}
	
	/**
	 * Dispatches on the view id. button_exit is handled here, but updateButtons binds no listener
	 * to it, so it is reached only when this overload is called directly with that id.
	 */
	protected void onButtonClicked(int nId) {
		if (nId == R.id.button_evacuate || nId == R.id.button_evacuate2) {
			Statistics.Instance().trackActivity("Evacuation_Evacuate");
			Activity activity = getActivity();
			if (activity instanceof IDialogFragmentListener) {
				((IDialogFragmentListener)activity).onSendMessageFromFragment(getDialogId(), "evacuate");
			}
		} else if (nId == R.id.button_exit || nId == R.id.button_exit_full) {
    		((CompanionActivity) getActivity()).showExitApplicationDialog();
		} else if (nId == R.id.button_menu || nId == R.id.button_menu_full) {
            Intent intent = new Intent(getActivity(), SettingsStartActivity.class);
            // Settings open on top with return_to_dispatcher set to true, and this dialog is left
            // as it is.
            intent.putExtra("return_to_dispatcher", true);
            startActivity(intent);
        } else {
			// -- Unknown button.
		}
	}
	
}
