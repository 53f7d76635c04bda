package com.briroto.android.ui;

import android.app.Service;

import com.briroto.android.api.GBriroto;

/**
 * Called by the hosting service. Implementations attach to the given Briroto instance on start and
 * detach on serviceStopped.
 */
public interface GNotificationProvider
{
  void serviceStarted(Service service, GBriroto briroto);
  void serviceStopped();
}
