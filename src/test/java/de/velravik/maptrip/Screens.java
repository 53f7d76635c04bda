/*
 * Drives the app under Robolectric for the job tests, from a start with a fresh licence to the
 * screens and texts it shows. Almost every action ends in run, which moves the main looper's
 * simulated clock forward in steps and sleeps a little real time between steps, so the app's own
 * threads also make progress; waitFor repeats run until a condition holds. startLicensed and mapOf
 * store the map screen's controller in a static field that deliver(Intent) reads, so one of them
 * must run first. Started screens are taken from the application's queue of started Intents one at
 * a time by nextStarted, and then start builds and resumes the Activity each one names.
 */
package de.velravik.maptrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Projection;
import de.velravik.maptrip.adapter.IwMenuItem;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.stubs.ShadowLicence;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the app in the job tests: starts it past the licence check, lets its threads and the UI
 * thread run until something has happened, follows the screens it starts and reads the texts
 * shown.
 */
final class Screens {

	/**
	 * A PrintStream that discards everything written to it.
	 */
	static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

	/** The map screen of the last start ({@link #startLicensed}, {@link #mapOf}). */
	private static ActivityController<CompanionActivity> mapController;

	/**
	 * Not instantiable; every member is static.
	 */
	private Screens() {
	}

	/**
	 * Starts the app as the launcher does, with an engine licence of the given features, and
	 * returns its map screen. Forgets what an earlier start in this JVM left that a new process
	 * would not have: the engine helper and what {@link Starts#launch} forgets (an earlier
	 * product's managers, the MTI receiver of a gone Application, the look-ahead).
	 */
	static CompanionActivity startLicensed(String... features) throws Exception {
		// The reset comes before the licence and the launch, so that the launch sets up the engine
		// helper again under the licence given here.
		ApiHelper.reset(true);
		ShadowLicence.setLicence(features);
		// Besides checking that the start ended on the map screen, this stores its controller in
		// mapController, which the pause and resume below and deliver(Intent) depend on.
		mapOf(Starts.launch(null));
		// Android's location permission dialog paused the map screen; it resumes when it closes
		mapController.pause().resume();
		// Half a second of simulated time, in two steps of 250 ms, lets the resumed map screen
		// finish what it posts before the test acts on it.
		run(500);
		return mapController.get();
	}

	/** The map screen a start ended on, which {@link #deliver(Intent)} hands its Intents to. */
	@SuppressWarnings("unchecked")
	static ActivityController<CompanionActivity> mapOf(LaunchApp.Launch launch) {
		// A start that ends on another screen, such as a dialog-led product setup, fails here with
		// that screen's class name.
		if (!(launch.lastScreen() instanceof CompanionActivity))
			throw new AssertionError("the start ended on " + launch.lastScreen().getClass().getSimpleName());
		// The controllers appear in start order, so the last one belongs to the screen the start
		// ended on, which the check above has shown is the map.
		mapController = (ActivityController<CompanionActivity>) launch.controllers.get(launch.controllers.size() - 1);
		return mapController;
	}

	/** Closes the dispatcher's start dialog, if it shows, as a user does: free driving. */
	static void driveFreely() {
		// Only dialogs still showing count, and only the one that has the free-drive button; when
		// none matches, nothing is clicked and the step below simply lets 500 ms pass.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.button_freedrive) != null)
				dialog.findViewById(R.id.button_freedrive).performClick();
		run(500);
	}

	/** Hands an Intent to the map screen as Android does for its single task (it comes to the front). */
	static void deliver(Intent intent) {
		// Uses the controller stored by the last startLicensed or mapOf; before either has run it
		// is null and this fails.
		deliver(mapController, intent);
	}

	/** Hands an Intent to a running screen as Android does for a single task or top screen. */
	static void deliver(ActivityController<? extends Activity> screen, Intent intent) {
		// Android hands a new Intent to an Activity that is already running only while it is
		// paused, so the order pause, newIntent, resume follows that lifecycle.
		screen.pause();
		screen.newIntent(intent);
		screen.resume();
		// Gives the screen time to act on the Intent before the caller checks the result.
		run(500);
	}

	/**
	 * Runs the UI thread (simulated time, in steps of 250 ms) and the app's own threads until done
	 * holds; false when it does not within timeoutMs of real time.
	 */
	static boolean waitFor(BooleanSupplier done, long timeoutMs) {
		// The timeout is measured in real time, not simulated time, because the work being awaited
		// may run on the app's own threads.
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before the first run, so a condition that already holds returns
		// true without advancing the clock.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			// Each pass advances the clock one 250 ms step and sleeps about 20 ms of real time, so
			// a 5000 ms timeout allows roughly 250 passes, or more than a minute of simulated
			// time.
			run(250);
		}
		return true;
	}

	/**
	 * Lets the app run ms of simulated UI time (and a little real time for its threads), in at
	 * most 50 steps of up to 250 ms (or longer for long times).
	 */
	static void run(long ms) {
		// The step is at most 250 ms, but long runs are cut into at most 50 steps: run(500) gives
		// max(250, 10) = 250, so two steps; run(100) gives one step of 100; run(20000) gives
		// max(250, 400) = 400, so 50 steps.
		long step = Math.max(Math.min(ms, 250), ms / 50);
		// When ms is not a multiple of the step, the last step overshoots, so slightly more than
		// ms can pass. For ms of zero or less the loop does not run.
		for (long t = 0; t < ms; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			try {
				// Each step gives the app's background threads 20 ms of real time, because idling
				// the looper only runs the UI thread.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it, so the caller's thread
				// still sees the interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The device's GPS reports a fix at the position, moving north at speedKmh. */
	static void gpsFix(double latitude, double longitude, double speedKmh) {
		gpsFix(latitude, longitude, speedKmh, 0);
	}

	/** The device's GPS reports a fix at the position, moving at speedKmh towards bearing (degrees). */
	static void gpsFix(double latitude, double longitude, double speedKmh, float bearing) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Location speed is in metres per second: 36 km/h becomes 36 / 3.6 = 10 m/s.
		fix.setSpeed((float) (speedKmh / 3.6));
		fix.setBearing(bearing);
		// A fixed 5 m accuracy, so the fix counts as precise.
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The elapsed-realtime stamp comes from the Robolectric clock that run advances, so the
		// fix stays current in simulated time.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		// Lets the location listener receive the fix on the UI thread before the GL thread is
		// drained.
		run(100);
		// the app hands the fix to the engine on the GL thread: wait until that thread got to it
		glThreadDone();
	}

	/** Waits until the GL thread has run what was handed to it so far. */
	static void glThreadDone() {
		// Counted down by the GL thread once it reaches this task, which shows that everything
		// queued before it has already run.
		CountDownLatch done = new CountDownLatch(1);
		try {
			// When queueApiCall refuses the task there is nothing to wait for and the method
			// returns at once. The wait ends after two seconds even if the latch stays closed, and
			// that outcome is not reported.
			if (ApiHelper.queueApiCall(done::countDown))
				done.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A WGS84 position in the engine's internal coordinates. */
	static Position internal(double latitude, double longitude) {
		// Tests give positions in WGS84 degrees, while Waypoints carry the engine's internal
		// coordinates; this converts in that direction.
		return Projection.WGS84ToInternalCoordinates(Position.createWGS84Position(latitude, longitude));
	}

	/** Starts the Activity an Intent names, as Android would, and returns it resumed. */
	static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		// The Intent must name an explicit component, or getComponent() is null and this throws.
		// The unchecked cast is only as good as the caller's type argument.
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() runs the whole lifecycle through create, start and resume and makes the Activity
		// visible.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		run(100);
		return activity;
	}

	/** The next Activity the app asked Android to start, started; fails when it is not of type cls. */
	static <T extends Activity> T follow(Class<T> cls) throws ClassNotFoundException {
		// Consumes one entry of the started-Activity queue; calling it twice expects two starts.
		return start(nextStarted(cls));
	}

	/** The Intent of the next Activity the app asked Android to start; fails when it is not of type cls. */
	static Intent nextStarted(Class<? extends Activity> cls) {
		// getNextStartedActivity removes the Intent from the queue, so each start can be checked
		// only once; peekNextStartedActivity, used by tests waiting for a start, leaves it in
		// place.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An empty queue, an implicit Intent and a start of another class all fail the same way,
		// with the Intent shown in the message.
		if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("expected a start of " + cls.getSimpleName() + ", got " + next);
		return next;
	}

	/** Opens a page of the settings (its pref_* key) from the map screen's settings button. */
	static SettingsActivity settingsPage(Activity map, String page) throws ClassNotFoundException {
		// The settings button starts the start page, which follow then builds; this chain follows
		// the app's own Intents rather than opening SettingsActivity directly.
		map.findViewById(R.id.full_settings_button).performClick();
		clickPreference(follow(SettingsStartActivity.class), page);
		return follow(SettingsActivity.class);
	}

	/** Taps the preference with the given key in a preference screen's list. */
	static void clickPreference(PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		// Walks the root adapter, which lists the rows of the preference list in order; an item
		// that is not a Preference would fail the cast.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) root.getRootAdapter().getItem(i)).getKey())) {
				// Calls the PreferenceScreen's item-click handler directly with no row view, the
				// same path a tapped list row would take.
				root.onItemClick(screen.getListView(), null, i, i);
				run(100);
				return;
			}
		// Reached only when no row has the key.
		throw new AssertionError("no preference " + key);
	}

	/** Taps the entry (a QuickMenuEnum id) of a menu grid; false when the grid has none. */
	static boolean tap(GridView grid, int itemId) {
		// Each entry of the grid's adapter must be an IwMenuItem; the first entry with the id
		// wins.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((IwMenuItem) grid.getAdapter().getItem(i)).getItemId() == itemId) {
				// A fresh row view from getView stands in for the on-screen cell, so the entry can
				// be tapped even when the grid has not laid it out.
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				run(200);
				return true;
			}
		return false;
	}

	/** Taps the first visible view under view that shows the text and takes a click; false when none does. */
	static boolean clickText(View view, String text) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return false;
		// Text is matched whole, as characters, against any CharSequence. If performClick returns
		// false, because no listener took it, the search goes on down the tree.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.performClick())
			return true;
		// Depth-first in child order, so the first match in layout order is the one clicked.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (clickText(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** The views of a type under view, in layout order. */
	static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root view itself counts when it has the type, so the list can begin with it.
		if (type.isInstance(view))
			found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	/** What the speech engine said, one text a line. */
	static String spoken() {
		StringBuilder all = new StringBuilder();
		// Collects every message logged under the tag VocalizerEngine, in log order, including
		// messages from earlier in the same test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VocalizerEngine"))
			all.append(item.msg).append('\n');
		return all.toString();
	}

	/** The texts of the dialogs showing now, one per line. */
	static String dialogTexts() {
		StringBuilder all = new StringBuilder();
		// getShownDialogs also returns dialogs that have since been dismissed, hence the isShowing
		// filter.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				all.append(texts(dialog.getWindow().getDecorView()));
		return all.toString();
	}

	/** The texts of the visible views under v, one per line. */
	static String texts(View v) {
		StringBuilder all = new StringBuilder();
		// An invisible or gone view contributes nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Buttons and EditTexts are TextViews too, so their texts are included.
		if (v instanceof TextView)
			all.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all.append(texts(((ViewGroup) v).getChildAt(i)));
		return all.toString();
	}
}
