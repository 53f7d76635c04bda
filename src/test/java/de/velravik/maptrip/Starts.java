/*
 * Helpers that start a product as a new process would: first wait for the engine's tasks, the GL
 * thread and the app's serial background queue, then clear the listed singletons by reflection,
 * then launch quietly. end does the same waiting before it stops the local servers, and press
 * answers the latest dialog, then follows the app on. Tests call launch at the start and end after
 * the test, and press calls go between them.
 */
package de.velravik.maptrip;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import de.velravik.feature.FeatureManager;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerTestPeriod;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontPoiSearchManager;
import de.velravik.maptrip.callingapp.CallingAppManager;
import de.velravik.maptrip.intent.IntentProcessor;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.mti.MTI;
import de.velravik.resource.ResourceManager;
import de.velravik.servers.LocalServer;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.stubs.ShadowBaseTask;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts of the products in the job tests: each begins as in a new process, and a test answers
 * the dialogs as a user would and follows the app on.
 */
final class Starts {

	private Starts() {
	}

	/**
	 * Starts the product (an AppVersion name) as in a new process: the singletons an earlier start
	 * in this JVM left (its product's managers, the look-ahead, a map page switch under way) are
	 * forgotten first, once the engine's tasks and their ends on the GL thread (which call on those
	 * singletons) are done; the earlier engine is gone (CompanionActivity.reset), so a look-ahead
	 * search it left running is not cancelled.
	 */
	static LaunchApp.Launch launch(String product) throws Exception {
		// A plain launcher intent stands for a start from the home screen.
		return launch(product, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Starts the product as another app does with the intent given, as in a new process. */
	static LaunchApp.Launch launch(String product, Intent caller) throws Exception {
		// These waits come first because the engine's tasks and GL-thread work call the singletons
		// that are cleared below.
		ShadowBaseTask.awaitTasks();
		Screens.glThreadDone();
		// and for the app's background tasks (a route data parse reads the engine's route)
		CountDownLatch tasksDone = new CountDownLatch(1);
		// The no-op countdown runs only after every task queued on AsyncTask's serial executor
		// before it; if 30 s pass, the return value is ignored and the start goes on anyway.
		AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
		tasksDone.await(30, TimeUnit.SECONDS);
		CompanionActivity.reset();
		for (Class<?> singleton : new Class<?>[] { AppSettingsManager.class, SystemManager.class, ResourceManager.class,
				LicenseManager.class, LicenseManagerTestPeriod.class, ProductManager.class, PlayStoreManager.class,
				FeatureManager.class, CallingAppManager.class, MTI.class, IntentProcessor.class, MaptripTTSManager.class,
				HorizontController.class })
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		HorizontPoiSearchManager.reset();
		ReflectionHelpers.setStaticField(CompanionFragment.class, "isViewPagerActive", false);
		// Screens.QUIET is passed here just as in press's follow.
		return LaunchApp.launch(product, caller, Screens.QUIET);
	}

	/**
	 * Ends a test's app: once the engine has done the work of its tasks (which may still ask a
	 * server) and of its GL thread (an event under way there, such as the start of a guidance,
	 * posts its screen work now, while this test's looper still holds it), the servers on this
	 * machine stop.
	 */
	static void end() {
		ShadowBaseTask.awaitTasks();
		Screens.glThreadDone();
		// The servers stop last, after the engine's work that may still call them.
		LocalServer.stopAll();
	}

	/** Presses the button (by id) of the dialog shown last, then follows the app. */
	static void press(LaunchApp.Launch launch, int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog or a missing id leads to an AssertionError that lists the dialog
		// texts.
		View view = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(button) : null;
		if (view == null)
			throw new AssertionError("no button " + button + " in the dialog: " + Screens.dialogTexts());
		view.performClick();
		LaunchApp.follow(launch, Screens.QUIET);
	}
}
