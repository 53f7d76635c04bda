/*
 * Lists companion apps from CallingAppManager and, on tap, buys products, opens a store page or
 * launches the app. onCreate first checks the manager singletons; an empty app list sends the user
 * back to the start activity with the resource update reset. Otherwise hidden entries are removed,
 * a dialog appears if GS_PKG is installed but not listed, and a purchase entry may be appended. In
 * the click handler, purchase entries open ProductsActivity or ProductsActivityAmazon, uninstalled
 * apps open the store, and installed apps are launched, with this activity finished after each
 * launch.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.adapter.CallingAppItemAdapter;
import de.velravik.maptrip.callingapp.CallingApp;
import de.velravik.maptrip.callingapp.CallingAppManager;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

public class CallingAppActivity extends AppActivity {
	private CallingAppItemAdapter adapter;
	private static final String GS_PKG = "de.gelbeseiten.android";
	private boolean isGelbeSeitenCallingApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both managers are used below, so without them the user is sent to the start activity.
		if (LicenseManager.Instance() == null || AppSettingsManager.Instance() == null) {
			// Start activity
			final Intent newIntent = new Intent(this,
					MaptripApplication.getStartActivity());
			startActivity(newIntent);
			finish();
		}
		else {
			List<CallingApp> list = new ArrayList<CallingApp>();
			// With no CallingAppManager the list stays empty and the branch below redirects to the
			// start activity.
			if (CallingAppManager.Instance() != null) {
				list = CallingAppManager.Instance().getCallingApps();
			}
	
			if (list.size() == 0) {
				// send back to start_activity for calling apps update
				AppSettingsManager.Instance().resetResourceUpdate();
	
				// Start activity
				final Intent newIntent = new Intent(this,
						MaptripApplication.getStartActivity());
				startActivity(newIntent);
	
				finish(); // Finish current activity
			} else {
				// Hidden apps are collected first and removed afterwards, because removing from
				// the list inside the for-each would throw ConcurrentModificationException. The
				// GS_PKG check also sees hidden entries, so a hidden GS_PKG entry still counts as
				// present.
				ArrayList<CallingApp> delList = new ArrayList<CallingApp>();
				for (CallingApp app : list) {
					if (app.getPackageName().equalsIgnoreCase(GS_PKG)) {
						isGelbeSeitenCallingApp = true;
					}
	
					if (app.isHidden())
						delList.add(app);
				}
	
				for (CallingApp app : delList)
					list.remove(app);
	
				if (isGelbeSeitenCallingApp == false) {
					// The dialog appears only if GS_PKG has a launch intent on the device yet is
					// missing from the manager's list; an exception while showing it is ignored so
					// the list still loads.
					if (getPackageManager().getLaunchIntentForPackage(GS_PKG) != null) {
						AlertDialog.Builder builder = AlertDialogBuilderFactory
								.createAlertDialog(CallingAppActivity.this);
						builder.setTitle(R.string.callingapp_error_title);
						builder.setMessage(R.string.callingapp_no_gs);
							
						try {
							Dialog alert = AlertDialogBuilderFactory.createDialog(builder);
							alert.show();
						} catch (Exception ex) {
						}
					}
				}
	
				// This entry's package name holds an activity name instead of a real package, and
				// the click handler matches on it. If both billing flags are true, the Amazon name
				// is used.
				if (AppSettingsManager.Instance().isInAppBilling() || AppSettingsManager.Instance().isInAppBillingAmazon()) {
					CallingApp inAppPurchase = new CallingApp();
					String lInAppBillingName = AppSettingsManager.Instance().isInAppBillingAmazon() ? "ProductsActivityAmazon" : "ProductsActivity";
					inAppPurchase.setPackageName(lInAppBillingName);
					inAppPurchase.setName(this.getString(R.string.callingapp_in_app_billing));
					list.add(inAppPurchase);
				}
	
				adapter = new CallingAppItemAdapter(this, list);
	
				// The layout is inflated only on this path, so the redirect paths never show the
				// list.
				setContentView(R.layout.callingapp_view);
				setTitle(R.string.callingapp_further_use);
				ListView packages_list = (ListView) findViewById(R.id.package_list);
				// Set the ListView Adapter
				packages_list.setAdapter(adapter);
	
				// Enable filtering of the list by typed text
				packages_list.setTextFilterEnabled(true);
	
				packages_list
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
								// arg2 is the tapped position in the adapter.
								final CallingApp pkg = adapter.getItem(arg2);
	
								/*
								 * Start activity if possible, if inaccessible,
								 * open market and start installation of apps
								 */
								if (pkg.getPackageName().equalsIgnoreCase("ProductsActivity")) {						
							   	   	final Intent intent = new Intent(CallingAppActivity.this, ProductsActivity.class);
					               	startActivity(intent);
					               	finish();
								}
								else if (pkg.getPackageName().equalsIgnoreCase("ProductsActivityAmazon")) {						
							   	   	final Intent intent = new Intent(CallingAppActivity.this, ProductsActivityAmazon.class);
					               	startActivity(intent);
					               	finish();
								}
								else {
									// The store URI is the ResourceManager prefix followed
									// directly by the package name, and the install attempt is
									// tracked as "CallingAppInstall_" plus that name.
									if (pkg.isInstalled() == false) {
										Statistics.Instance().trackActivity("CallingAppInstall_" + pkg.getPackageName());
	
										// Launch android-market with related package name
										Intent intent = new Intent(Intent.ACTION_VIEW);
	
										// Set package name for market
										intent.setData(Uri.parse(ResourceManager
												.Instance().getAppStorePrefix()
												+ pkg.getPackageName()));
										startActivity(intent);
	
										finish(); // Finish current activity because
												// of market in new activity
									} else {
										if (pkg.isInstalled()) {
											Intent i = new Intent(
													Intent.ACTION_MAIN);
											PackageManager manager = getPackageManager();
											// The ACTION_MAIN intent is replaced by the package
											// manager's launch intent; null means no launchable
											// activity, and the handler returns without finishing
											// or showing the toast.
											i = manager
													.getLaunchIntentForPackage(pkg
															.getPackageName());
											if (i == null)
												return;
											i.addCategory(Intent.CATEGORY_LAUNCHER);
											startActivity(i);
	
											// Finish current activity
											finish();
										}
									}
								}

								// The app name is toasted on every path except a missing launch
								// intent.
								Toast.makeText(getApplicationContext(),
										pkg.getName(), Toast.LENGTH_SHORT).show();
							}
						});
			}
		}
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("CallingApp");

		super.onResume();
	}

	protected void onStop() {
		Statistics.Instance().onStop();

		super.onStop();
	}
}
