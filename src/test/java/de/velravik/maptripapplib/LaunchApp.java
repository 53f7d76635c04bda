/*
 * Starts the app under Robolectric and records each Activity and dialog it reaches, printing a
 * text tree of their views. launch prepares the device (map folder, GPS provider, storage stats,
 * wall clock, media store provider) and picks the Activity to start. It then hands that Activity
 * to start, which builds or reuses an ActivityController. follow then loops: it answers permission
 * requests, idles the main looper and starts each further Activity the app asks for, until the app
 * stays quiet. Everything goes into one Launch, whose screens and controllers lists grow in step
 * so an index in one finds the entry in the other; deliver and follow can be called again on the
 * same Launch after a test has acted on the app.
 */
package de.velravik.maptripapplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.servers.Servers;
import de.velravik.settings.SystemManager;
import de.velravik.stubs.DeviceMediaStore;
import de.velravik.util.SdCardUpdater;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric as Android would and prints each screen it reaches:
 *   mvn -q test-compile exec:exec@launch [-Dproduct=VNAVI]
 * The Application is created first (Robolectric does that from the manifest), then the launcher
 * Activity is started; the runtime permissions it requests are granted as a user would, each
 * Activity the app starts is followed, and each screen's views and texts and each dialog shown
 * are printed. Before that the map folder a user installs is laid out on the device's storage.
 * The name matches none of surefire's default includes, so "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	/** System property (or first argument of main) naming another product (AppVersion) to start. */
	public static final String PRODUCT = "maptrip.product";
	/** The map data set of the engine stand-in, relative to the project directory. */
	private static final String MAP_DATA = "stubs/mapdata";
	/**
	 * How long the launcher follows the app after the last change: this much simulated time on the
	 * UI thread, and half of it in real time for the app's own threads.
	 */
	private static final Duration SETTLE = Duration.ofSeconds(5);

	/** Longest the launcher follows the app (real time). */
	private static final Duration LIMIT = Duration.ofSeconds(60);

	/** What a start reached: the Activities in order and the dialogs shown. */
	public static final class Launch {
		/**
		 * Every Activity started, in start order; a single-task screen reached again is appended
		 * once more, as the same instance.
		 */
		public final List<Activity> screens = new ArrayList<Activity>();
		/**
		 * Dialogs already printed, so printNewDialogs prints each one once even though
		 * ShadowDialog keeps listing it.
		 */
		public final List<Dialog> dialogs = new ArrayList<Dialog>();
		/** The controller of each screen, to drive its lifecycle further (pause, new intent, ...). */
		public final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
		/**
		 * Permission requests already granted; the shadow keeps returning the last request, and
		 * this list stops it being answered again in every round.
		 */
		final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<ShadowActivity.PermissionsRequest>();

		/**
		 * Throws IndexOutOfBoundsException when no screen has been started, since the index is
		 * then -1.
		 */
		public Activity lastScreen() {
			return screens.get(screens.size() - 1);
		}
	}

	/**
	 * Runs the test class through JUnitCore outside Maven's test phase; a non-blank first argument
	 * overrides the product property, and the exit code is 0 on success and 1 on any failure.
	 */
	public static void main(String[] args) {
		if (args.length > 0 && args[0].trim().length() > 0)
			System.setProperty(PRODUCT, args[0].trim());
		long t0 = System.nanoTime();
		Result result = new JUnitCore().run(LaunchApp.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.out.printf("LaunchApp %s in %.1f s%n", result.wasSuccessful() ? "OK" : "FAILED",
				(System.nanoTime() - t0) / 1e9);
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The JUnit entry: the product property, trimmed, picks the AppVersion, and a blank or absent
	 * value means the build's own.
	 */
	@Test
	public void start() throws IOException {
		String product = System.getProperty(PRODUCT);
		// The servers are started and publishData called before launch, which calls Servers.start
		// once more.
		Servers.start(RuntimeEnvironment.getApplication()).publishData();
		launch(product == null || product.trim().isEmpty() ? null : product.trim(), System.out);
	}

	/**
	 * Starts the app (product: an AppVersion name, or null for the build's own) and follows it
	 * until nothing new happens; out gets the screens and dialogs.
	 */
	public static Launch launch(String product, PrintStream out) throws IOException {
		// The default caller is the home launcher's intent, ACTION_MAIN with CATEGORY_LAUNCHER,
		// which launcherActivity resolves against the manifest.
		return launch(product, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), out);
	}

	/**
	 * Starts the app as another app does with the intent given (its action, data and extras): at
	 * the Activity of the manifest that takes it, or the start screen of the product named.
	 */
	public static Launch launch(String product, Intent caller, PrintStream out) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		Servers.start(app); // the app's servers, on this machine
		// the one value MaptripApplication reads the product from (resource app_version), taken
		// before anything has read it
		ReflectionHelpers.setStaticField(MaptripApplication.class, "appVersion",
				product == null ? null : AppVersion.valueOf(product));
		// getAppVersion is read after the field was set, so the header shows the forced product,
		// or with null the value the app works out itself.
		out.println("=== application " + app.getClass().getName() + ", product "
				+ MaptripApplication.getAppVersion() + " ===");

		// The map folder is laid out before any Activity starts, so the app finds it on its first
		// look; an IOException here aborts the launch.
		installMapData(app, out);
		// the device's location setting is on, as on a navigation device
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// its storage has room (2 of 4 GB free; Robolectric's reports none)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// its clock tells the time of day (Robolectric's starts in 1970)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// and a media store that deletes by a column over a collection
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);

		// The caller's action, data and extras are copied; only the component is set, and
		// FLAG_ACTIVITY_NEW_TASK is added as for a start from outside an Activity.
		Intent intent = new Intent(caller).setComponent(launcherActivity(app, product, caller))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Launch launch = new Launch();
		// start records the first screen, which follow needs because it continues from lastScreen.
		start(intent, launch, out);
		return follow(launch, out);
	}

	/**
	 * Another app's intent reaches the running app (see launch(String, Intent, PrintStream)); the
	 * app is followed from there.
	 */
	public static Launch deliver(Launch launch, String product, Intent caller, PrintStream out) {
		// Same as launch but without the device setup, which stays as the earlier launch left it.
		Application app = RuntimeEnvironment.getApplication();
		start(new Intent(caller).setComponent(launcherActivity(app, product, caller)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				launch, out);
		return follow(launch, out);
	}

	/**
	 * Follows the app from the last screen reached (after a start, or after a test has acted on
	 * it) until nothing new happens; out gets the screens and dialogs.
	 */
	public static Launch follow(Launch launch, PrintStream out) {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = launch.lastScreen();
		// begin bounds the whole follow to LIMIT; quietSince and simulated measure the time since
		// the last change, in real and in simulated time.
		long begin = System.nanoTime();
		long quietSince = begin;
		long simulated = 0;
		// The loop goes on while either clock has not yet seen SETTLE without a change (5000 ms
		// simulated, 2500 ms real), and stops at 60 s real in any case; with no change each round
		// adds 100 ms simulated and about 20 ms real, so 50 quiet rounds end it once 2.5 s real
		// have also passed.
		while ((simulated < SETTLE.toMillis() || System.nanoTime() - quietSince < SETTLE.toNanos() / 2)
				&& System.nanoTime() - begin < LIMIT.toNanos()) {
			// Permissions are answered before idling, so whatever the result callback posts runs
			// in the idle that follows.
			boolean changed = grantRequestedPermissions(activity, launch, out);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			simulated += 100;
			changed |= printNewDialogs(activity, launch, out);
			// Each started Activity intent is taken from the shadow's queue once; only intents for
			// this app's own package become screens, others are only printed.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
				next = null; // the permission dialog, answered above
			if (next != null) {
				// The new screen becomes the one whose permissions and dialogs later rounds check.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
					activity = start(next, launch, out);
				else
					out.println("--- " + activity.getClass().getSimpleName() + " asks Android for " + next);
				changed = true;
			}
			// Any change resets both quiet clocks, so the app gets another full SETTLE after its
			// last event.
			if (changed) {
				simulated = 0;
				quietSince = System.nanoTime();
			}
			sleep(20); // lets the app's own threads (the GL thread) run
		}
		// The last dialog is reported only if it is still showing at the end.
		Dialog dialog = ShadowDialog.getLatestDialog();
		out.println("=== end: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "")
				+ (dialog != null && dialog.isShowing() ? ", dialog shown" : "") + " ===");
		return launch;
	}

	/** The manifest's Activity that takes the intent (the launcher's), or the start screen of the product named. */
	private static ComponentName launcherActivity(Application app, String product, Intent caller) {
		// Restricting the intent to this package keeps another app's Activity from being resolved.
		Intent main = new Intent(caller).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		// With no product and no matching Activity only a non-MAIN intent is an error; an
		// unmatched MAIN intent falls through to the start screen below.
		if (info == null && product == null && !Intent.ACTION_MAIN.equals(caller.getAction()))
			throw new IllegalStateException("no Activity of the app takes " + caller);
		// A named product overrides any match: the app's start Activity is used, read after launch
		// set appVersion.
		if (product != null || info == null)
			return new ComponentName(app, MaptripApplication.getStartActivity());
		return new ComponentName(app, info.activityInfo.name);
	}

	/**
	 * Builds or reuses the controller for the intent's component, drives it to a resumed, visible
	 * screen, then records and prints it.
	 */
	private static Activity start(Intent intent, Launch launch, PrintStream out) {
		out.println("--- start " + intent.getComponent().getClassName()
				+ (intent.getExtras() != null ? " " + intent.getExtras() : ""));
		Class<? extends Activity> cls;
		try {
			// The class is loaded by the component's name; a name that loads no class ends the
			// launch with IllegalStateException.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = singleTaskController(cls, launch);
		if (controller != null) { // Android hands the intent to the running one, resumed unless it finished
			// The running instance is paused before onNewIntent, as Android pauses an Activity to
			// deliver a new intent to it.
			controller.pause().newIntent(intent);
			if (!controller.get().isFinishing())
				controller.resume();
		} else {
			controller = Robolectric.buildActivity(cls, intent).create();
			if (controller.get().isFinishing()) // finished in onCreate: Android destroys it at once
				controller.destroy();
			else
				controller.start().postCreate(null).resume().visible();
		}
		// Idles the main looper so work posted during create and resume has run before the views
		// are printed.
		shadowOf(Looper.getMainLooper()).idle();
		// screens and controllers are appended together; grantRequestedPermissions relies on their
		// indices matching.
		launch.screens.add(controller.get());
		launch.controllers.add(controller);
		printScreen(controller.get(), out);
		return controller.get();
	}

	/** The running screen of class cls when the manifest makes it the one instance of its task, else null. */
	private static ActivityController<? extends Activity> singleTaskController(Class<? extends Activity> cls, Launch launch) {
		Application app = RuntimeEnvironment.getApplication();
		try {
			// Only LAUNCH_SINGLE_TASK screens are reused; any other launch mode, or a class the
			// package manager does not know, gets a new instance.
			if (app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK)
				return null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		// The first matching controller still alive is returned; finished or destroyed ones are
		// passed over.
		for (ActivityController<? extends Activity> controller : launch.controllers)
			if (controller.get().getClass() == cls && !controller.get().isFinishing() && !controller.get().isDestroyed())
				return controller;
		return null;
	}

	/** Answers a pending permission request with "allow", as the user would. */
	private static boolean grantRequestedPermissions(Activity activity, Launch launch, PrintStream out) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Nothing is done when no request was made or the last one was answered already; the
		// result tells follow whether a new one was granted.
		if (request == null || launch.answered.contains(request))
			return false;
		launch.answered.add(request);
		String[] permissions = request.requestedPermissions;
		out.println("--- " + activity.getClass().getSimpleName() + " requests " + Arrays.toString(permissions)
				+ ": allowed");
		// Granting on the application shadow first makes permission checks succeed by the time the
		// result callback runs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		int[] results = new int[permissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		// Android's permission dialog is an Activity of its own: the app's screen pauses while it
		// shows, gets the answer and then resumes
		ActivityController<? extends Activity> controller = launch.controllers.get(launch.screens.indexOf(activity));
		controller.pause();
		activity.onRequestPermissionsResult(request.requestCode, permissions, results);
		controller.resume();
		return true;
	}

	private static boolean printNewDialogs(Activity activity, Launch launch, PrintStream out) {
		boolean any = false;
		// getShownDialogs lists every dialog shown so far; ones already recorded or dismissed
		// again are skipped, so only new, still visible dialogs count as a change.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (launch.dialogs.contains(dialog) || !dialog.isShowing())
				continue;
			launch.dialogs.add(dialog);
			out.println("=== dialog on " + activity.getClass().getName() + " ===");
			// The dialog is printed under the Activity being followed at the time.
			dump(dialog.getWindow().getDecorView(), "", out);
			any = true;
		}
		return any;
	}

	private static void printScreen(Activity activity, PrintStream out) {
		out.println("=== screen " + activity.getClass().getName() + " ===");
		dump(activity.getWindow().getDecorView(), "", out);
	}

	/**
	 * Lays out the map folder of a user who installed map data, in the app's own storage
	 * directory: the engine stand-in's data set (its files the device does not have yet) and the
	 * resources the app itself ships (res.zip).
	 */
	private static void installMapData(Application app, PrintStream out) throws IOException {
		// The app's external files directory, Android/data/<package>/files, where the map folder
		// is placed.
		File root = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files");
		Path source = new File(MAP_DATA).getAbsoluteFile().toPath();
		Path target = new File(root, SystemManager.getMaptripDir()).toPath();
		// Files.walk visits a directory before its contents, so every parent is created before a
		// file is copied into it.
		try (Stream<Path> files = Files.walk(source.resolve(SystemManager.getMaptripDir()))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Each path is made relative to the source map folder and resolved under the
				// target, so a file at <source dir>/x/y lands at <target>/x/y.
				Path copy = target.resolve(source.resolve(SystemManager.getMaptripDir()).relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(copy);
				else if (!Files.exists(copy)) // what the device has (a map installed since) stays
					Files.copy(file, copy);
			}
		}
		// res.zip from the app's assets is unpacked under root; a false result ends the launch
		// with IOException.
		if (!SdCardUpdater.doAssetUpdate(app.getAssets(), root.getPath(), "res.zip", "res"))
			throw new IOException("cannot unpack res.zip");
		out.println("--- map data installed in " + target);
	}

	private static void dump(View v, String indent, PrintStream out) {
		// A hidden or gone view is skipped with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			// An id without a resource entry, such as one made at runtime, makes
			// getResourceEntryName throw; the name is then left out.
			try {
				line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException ignored) {
			}
		}
		// Line breaks in texts are written as \n so each view stays on one output line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			line.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
		out.println(line);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children are printed in order, indented two more spaces per level.
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), indent + "  ", out);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so a caller can still see it; the sleep is only cut
			// short.
			Thread.currentThread().interrupt();
		}
	}
}
