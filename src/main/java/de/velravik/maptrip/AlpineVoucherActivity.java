/*
 * Lets the user check a voucher against the licence server and, on success, installs the resulting
 * licence. onCreate shows the device key and a test-period button, then wires a
 * LicenseManagerVoucher whose listener gets the result started by the check button. Error code 0
 * marks the default product purchased and extends traffic products. It also stores the map
 * country, writes the licence file, deletes the other country data directories and restarts the
 * app through the start activity. Code -1 shows a no-network dialog, and any other code shows an
 * invalid-licence dialog.
 */
package de.velravik.maptrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManagerVoucher;
import de.velravik.license.LicenseManagerVoucherListener;
import de.velravik.license.xml.VoucherOption;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;

import java.io.File;
import java.util.List;

public class AlpineVoucherActivity extends AppActivity
{
	/**
	 * Shown when a check starts and dismissed in the listener, so it covers the whole server round
	 * trip.
	 */
	private ProgressDialog progressDialog = null;
	
	private LicenseManagerVoucher licenseManager;
	private EditText licenseActivationKey;
	private EditText licenseVoucher;
	private AppSettingsManager settingsManager;

	@Override
	public void onCreate(final Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.alpine_voucher_view);

		// Without app settings the activity hands over to the start activity at once; every field
		// below then stays null.
		if(AppSettingsManager.Instance() == null)
		{
			Log.i("MaptripLicenseActivity","missing initialization, restarting");
			Intent newIntent = new Intent(this,MaptripApplication.getStartActivity());
			startActivity(newIntent);
			finish();
		}
		else
		{
			int color =ResourceManager.Instance().getActivityBackgroundColorRes();
			// -1 is taken as no configured colour, so the layout's own background stays.
			if(color!=-1) getWindow().getDecorView().setBackgroundColor(color);
			setTitle(getString(R.string.settings_licensing));

			String maptripDeviceId = SystemManager.getMaptripDeviceIdString(ApiHelper.getDeviceId(getApplicationContext()));
			Linkify.addLinks( (TextView)findViewById(R.id.info_message), Linkify.WEB_URLS );
			((TextView)findViewById(R.id.hardwarekey)).setText(maptripDeviceId);

			int buttonColor = ResourceManager.Instance().getButtonBackgroundDrawableRes(6);
			if(buttonColor!=-1) ((Button)findViewById(R.id.button_check)).setBackgroundResource(buttonColor);

			// The test period is offered only while the default product is neither purchased nor
			// past its test period.
			boolean showTestperiodButton = true;
			final NaviProduct product = ProductManager.Instance().getDefaultProduct();

			if(product.isPurchased())
				showTestperiodButton = false;
			if(product.isTestPeriodExpired())
				showTestperiodButton = false;

			findViewById(R.id.button_start_testperiod).setVisibility(showTestperiodButton ? View.VISIBLE: View.GONE);

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.waiting_for_server));
			progressDialog.setIndeterminate(true);

			settingsManager = AppSettingsManager.Instance();

			licenseManager = new LicenseManagerVoucher(getApplicationContext());
			licenseManager.setListener(new LicenseManagerVoucherListener() {
				@Override
				public void finished(int errorCode, String licence, List<VoucherOption> options)
				{
					// Dismiss errors are swallowed so that the result below is still handled.
					if(progressDialog!=null)try{ progressDialog.dismiss(); }catch(Exception e){}

					if(errorCode==0)
					{
						String country = null;
						for(VoucherOption opt : options)
						{
                            if(opt.getCountry()!=null)
                            {
                                // the last option with a country decides the map
                                country = opt.getCountry();
                                ProductManager.Instance().getDefaultProduct().setPurchased(true);
                            }
                            // Options of the form "traffic.N" give N years of traffic;
                            // substring(8) drops the 8-character prefix, so "traffic.2" gives 2.
                            if(opt.value.startsWith("traffic."))
							{
								long years = Integer.parseInt(opt.value.substring(8));
								// The 1000L keeps the product in long arithmetic, and a year
								// counts as 365 days; for 2 years 63,072,000,000 ms are added to
								// the registration time.
								long validUntilTimestamp = opt.registeredTimestamp + 1000L*60*60*24*365*years;
								for(NaviProduct product : ProductManager.Instance().getAllProducts())
								{
									// A traffic product's end date is only ever moved later, never
									// shortened.
									if(product.getProductId().contains("traffic") && product.getActiveUntilTimestamp()<validUntilTimestamp)
									{
										product.setActiveUntil(validUntilTimestamp);
										// The purchased flag follows whether the new end date
										// still lies ahead.
										product.setPurchased(product.isStillActive());
									}
								}

							}
						}
						// If no option carried a country, null is stored as the prefix.
						AppSettingsManager.Instance().setMaptripMapPathPrefix(country);
                        
                        String maptripDir = SystemManager.searchMaptripRootDir() + SystemManager.getMaptripDir();
                        FileUtil.writeStringToFile(maptripDir + "user/licence", licence);

                        // delete all other maps;
                        final String LF = "data_";
                        // Keeps only the directory "data_" + country; with country "at", "data_at"
                        // stays and every other "data_" directory is deleted recursively.
                        String[] subdirs = new File(maptripDir).list();
                        for (String dir : subdirs) {
                            if (dir.startsWith(LF) && !dir.equals(LF + country)) {
                                FileUtil.DeleteRecursive(new File(maptripDir, dir));
                            }
                        }
						// Restarting makes the start activity load again with the new licence and
						// map set.
						restartApp();
					}
					else if(errorCode == -1)
						CommonDialogs.showNoNetworkDialog(AlpineVoucherActivity.this);
					else
					{
						showLicenseNotValidDialog();
					}
				}
			});
			licenseVoucher = (EditText) findViewById(R.id.edit_voucher);
			findViewById(R.id.button_check).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The dialog is shown before the request so the listener's dismiss always
					// finds it open.
					progressDialog.show();
					licenseManager.startCheckVoucher(licenseVoucher.getText().toString());
				}
			});
			findViewById(R.id.button_start_testperiod).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The product starts its test period; the restart then runs the app under it.
					product.startTestPeriodHandling();
					restartApp();
				}
			});

			// The check needs the server, so a missing connection is reported as soon as the
			// screen opens.
			if(!SystemManager.Instance().isInternetConnectionAvailable())
				CommonDialogs.showNoNetworkDialogExit(this,null);
		}
	}

	/**
	 * Leaves the application on back if the API is not initialized.
	 *
	 * @param keyCode
	 * @param msg
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// With no initialised API, back leaves the whole app; the key is still passed on to the
		// default handling afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ApiHelper.Instance() == null) {
				exitApplication();
			}
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onResume() {
		SystemManager.Instance().showKeyboard(true, licenseVoucher);
		super.onResume();
	}

	private void exitApplication() {
		SystemManager.Instance().showKeyboard(false, licenseVoucher);

		Intent intent = new Intent(this, MaptripApplication.getStartActivity());
		// Through AppActivity.startActivity, CLEAR_TOP also makes this activity finish itself and
		// use the slide-out animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// die Startactivity wird mit clearTop nach oben geholt
		// und gleichzeitig das Extra zum Beenden übergeben
		intent.putExtra("exit_application", true);
		startActivity(intent);
	}

	/**
	 * dialog, if license not valid
	 */
	private void showLicenseNotValidDialog() {
		AlertDialogBuilderFactory.createAlertDialog(this)
				.setMessage(R.string.license_not_valid_message)
				.setTitle(R.string.license_title).setCancelable(false)
				.setNeutralButton(R.string.ok, null).show();
	}

	private void restartApp() {
		Intent intent = new Intent(this, MaptripApplication.getStartActivity());
		// setFlags replaces any earlier flags; CLEAR_TOP makes AppActivity.startActivity finish
		// this activity before the finish() below.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}
