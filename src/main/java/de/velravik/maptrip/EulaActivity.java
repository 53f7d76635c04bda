/*
 * Start-screen activity that shows the splash screen and then asks the user to accept the EULA
 * text loaded from assets. Accepting stores the acceptance and relaunches the app's start activity
 * with "eula_refused" false. Declining or cancelling opens a second dialog that either shows the
 * EULA again or relaunches the start activity with "eula_refused" true. If the settings or
 * resource singletons are missing, it forwards straight to the start activity.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.FileUtil;
import de.velravik.util.Statistics;

import java.util.Locale;

public class EulaActivity extends AppActivity {

	private AppSettingsManager appSettingsManager;

	private ResourceManager resourceManager;

	private Dialog curDialog;

	public EulaActivity() {
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// retrieve the singletons
		appSettingsManager = AppSettingsManager.Instance();
		resourceManager = ResourceManager.Instance();

		// Without these singletons, the layout setup and the EULA flow cannot run, so the activity
		// hands over to the start activity and closes.
		if (appSettingsManager == null || resourceManager == null) {
			Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
			startActivity(newIntent);
			finish();
		} else {

			// set content view layout
			setContentView(R.layout.start_screen);

			int color = ResourceManager.Instance().getActivityBackgroundColorRes();
			if (color != -1){
				this.getWindow().getDecorView().setBackgroundColor(color);
			}

			// Set the Action Bar logo, when we are set an App-Icon
			int logo = ResourceManager.Instance().getActionBarLogo();
			if (logo != -1){
				if (getSupportActionBar() != null){
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setDisplayShowHomeEnabled(true);
					getSupportActionBar().setDisplayUseLogoEnabled(true);
					getSupportActionBar().setLogo(logo);
				}
			}

			//  hide hint message when start activity was called from another app
			if (AppSettingsManager.Instance().isCallingApp()) {
				findViewById(R.id.start_info_message).setVisibility(View.GONE);
			}

			//  set splash screen
			Uri splashUri = resourceManager.getSplashScreenUri();
			if (splashUri != null) {
				ImageView splashView = (ImageView) findViewById(R.id.splash_image);
				splashView.setImageURI(splashUri);
			}


			showEulaDialog();

		}
	}

	@SuppressWarnings("deprecation")
	private void showEulaDialog() {

		// The asset is chosen by the device language code, such as "de" from Locale.getLanguage().
		final CharSequence message = FileUtil.getAssetText(this, "eula", Locale.getDefault().getLanguage());

		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(message);
		// Being cancelable lets Back close the dialog, which runs the cancel listener below and
		// leads to refuseEula like the decline button.
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Statistics.Instance().trackActivity("EULA_Dialog_yes");
				acceptEula();
			}

		});

		builder.setNegativeButton(R.string.eula_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Statistics.Instance().trackActivity("EULA_Dialog_no");
				refuseEula();
			}

		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Statistics.Instance().trackActivity("EULA_Dialog_cancel");
				refuseEula();
			}
		});

		Dialog d = AlertDialogBuilderFactory.createDialog(builder);
		d.show();
		// Kept so onDestroy can dismiss the dialog if it is still showing.
		curDialog = d;

	    //for resize dialog box
		Display display = getWindowManager().getDefaultDisplay();
		int mwidth = display.getWidth();
		int mheight = display.getHeight();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = mwidth;
		// The dialog fills the full screen width and 90% of its height; on a 1920-pixel-high
		// display that is 1728 pixels.
		lp.height =(int) (mheight * 0.9);
		lp.dimAmount = 0.1f;
		d.getWindow().setAttributes(lp);
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

	}

	// a user has accepted the EULA
	public void acceptEula() {
		// The acceptance is stored before the start activity launches, so that activity can read
		// it.
		appSettingsManager.setEulaAccepted();

		// start start activity
		curDialog = null;
		Intent intent = new Intent(new Intent(this, MaptripApplication.getStartActivity()));
		intent.putExtra("eula_refused", false);
		// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing start activity instead of
		// stacking another copy on this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@SuppressWarnings("deprecation")
	public void refuseEula() {
		curDialog = null;
		// This dialog cannot be cancelled, so the user must pick either to review the EULA again
		// or to exit.
		AlertDialogBuilderFactory.createAlertDialog(this)
				.setMessage(R.string.eula_must_accept)
				.setTitle(R.string.eula_title)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Returns to the EULA dialog, so the user can go round accept, decline and
						// review any number of times.
						showEulaDialog();
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// start start activity
						Intent intent = new Intent(new Intent(EulaActivity.this,
								MaptripApplication.getStartActivity()));
						// The start activity gets "eula_refused" true so it can tell a refusal
						// from an acceptance.
						intent.putExtra("eula_refused", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				})
				.show();
	}

    @Override
    public void onResume() {
        Statistics.Instance().trackActivity("EULA");
        super.onResume();
    }

    @Override
    protected void onStop()  {
        Statistics.Instance().onStop();
        super.onStop();
    }
	@Override
	protected void onDestroy() {
		// A dialog still attached when the activity is destroyed would leak its window, so it is
		// dismissed first, and any exception during dismissal is ignored.
		try {
			if (curDialog != null && curDialog.isShowing()) {
				curDialog.dismiss();
			}
		} catch (Exception e) {
			// silently ignore
		}
		super.onDestroy();
	}
}
