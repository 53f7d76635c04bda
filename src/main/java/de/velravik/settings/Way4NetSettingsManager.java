/*
 * License settings variant that keeps MTI on, stops consuming navigation intents, hides the status
 * bar and overrides the app exit and back keys.
 */
package de.velravik.settings;

import android.content.Context;

public class Way4NetSettingsManager extends MaptripLicenseSettingsManager {

  protected Way4NetSettingsManager(Context context) {
	super(context);
  }

  @Override
  public boolean isMTIEnabled() {
    return true;
  }
  
  @Override
  public boolean isConsumeGoogleNavigationIntent() {
      return false;
  }

  @Override
  public boolean isStatusBarVisible() { return false; }

  @Override
  public boolean isOverrideAppExitAndBackKey() { return true; }
}
