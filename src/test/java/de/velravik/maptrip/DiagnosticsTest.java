/*
 * Robolectric test that switches diagnostics on through empty flag files in the app's config
 * folder, provokes a hang and then an engine crash, and checks what reaches a local crash dump
 * server and a crash report server. Both servers are mounted at the addresses in the app's string
 * resources before the first launch. Background threads are awaited by polling on the real clock,
 * while Screens moves the UI along. The @After step ends the launch and unmounts the servers, so
 * the next test can mount its own at the same addresses.
 */
package de.velravik.maptrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptripapplib.R;
import de.velravik.servers.CrashDumpServer;
import de.velravik.servers.ReportServer;
import de.velravik.stubs.ShadowLicence;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Diagnostics, switched on by the app's config files: crash dumps of the engine, the ANR watchdog
 * and the HTTP statistics; and the crash reports of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServers() {
		// Runs after every test, passed or failed, so no server or launch outlives the test that
		// started it.
		Starts.end();
	}

	/**
	 * When the map screen hangs, the ANR watchdog has the engine write a dump, which the app
	 * names by date and device; the next start uploads it to the crash dump server. The hang also
	 * goes to the crash report server, as a report of the crash reporting library, and so does an
	 * engine crash that follows, each once. The memory screen shows the HTTP statistics of the
	 * app's requests.
	 */
	@Test
	public void hang_isReportedAndItsDumpUploadedAtTheNextStart() throws Exception {
		File config = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/maptrip/appconfig");
		// mkdirs returns false when the folder already exists, so this also asserts that the test
		// starts without a config folder.
		assertTrue(config.mkdirs());
		// Each flag is an empty file named after the enum constant plus ".cfg"; only whether the
		// file exists matters here.
		for (AppConfig key : new AppConfig[] { AppConfig.CRASHDUMP, AppConfig.DUMPANR, AppConfig.SENDDUMP, AppConfig.HTTPSUMMARY })
			assertTrue(new File(config, key + ".cfg").createNewFile());
		CrashDumpServer crashes = new CrashDumpServer().mountAt(app.getString(R.string.server_crashdump));
		ReportServer reports = new ReportServer("REPORT_ID").mountAt(app.getString(R.string.server_crashreport));
		ShadowLicence.setLicence();
		Starts.launch(null);
		File userData = new File(ApiHelper.getUserDataPath());

		// the UI thread handles nothing from now on; the watchdog looks every 10 s, has the dump
		// written and hands the report to the sender
		String named = "\\d{4}(_\\d\\d){5}_D" + Build.DEVICE + "\\.dmp";
		// 25 s covers two full watchdog periods of 10 s plus the time to write the dump; the loop
		// polls every 200 ms.
		long end = System.currentTimeMillis() + 25000;
		// Both conditions are needed, because the dump file alone does not show that the report
		// reached the sender, which is seen as a started service; peekNextStartedService leaves
		// that service queued.
		while ((dumps(userData, named).length == 0 || shadowOf(app).peekNextStartedService() == null)
				&& System.currentTimeMillis() < end)
			Thread.sleep(200);
		File[] written = dumps(userData, ".*\\.dmp");
		assertEquals(1, written.length);
		assertTrue(written[0].getName(), written[0].getName().matches(named));
		// before the UI thread runs again the engine crashes as well: two reports wait to be sent
		NativeHelper.nativeCrashed(new File(userData, "engine.dmp").getPath(), false);
		// The native crash opens the crash handler screen; taking it here keeps it from being
		// mistaken for a screen of the second launch.
		Screens.nextStarted(CrashHandlerActivity.class);

		Starts.launch(null);

		assertTrue(Screens.waitFor(() -> crashes.dumps.containsKey(written[0].getName()), 5000));
		assertTrue(new String(crashes.dumps.get(written[0].getName()), "UTF-8").startsWith("MDMP"));
		// The upload at the second start deletes the local dump.
		assertFalse(written[0].exists());
		assertTrue(Screens.waitFor(() -> reports.reports.size() >= 2, 5000));
		// Lets the UI run a further second, so that a duplicate send would show in the count
		// below.
		Screens.run(1000);
		assertEquals(2, reports.reports.size()); // each once
		String stacks = reports.reports.get(0).get("STACK_TRACE") + reports.reports.get(1).get("STACK_TRACE");
		assertTrue(stacks.contains("ANRError: Application Not Responding") && stacks.contains(ApiException.class.getName()));
		MemoryActivity memory = Screens.start(new Intent(app, MemoryActivity.class));
		// the info message request of the start, listed by host and path
		String infoMessage = app.getString(R.string.server_infomessage).replace("http://", "");
		assertTrue(Screens.texts(memory.findViewById(R.id.memory_http_list)).contains(infoMessage));
	}

	/**
	 * listFiles returns null when the directory is missing or can't be read; returning an empty
	 * array lets callers use length without a null check.
	 */
	private static File[] dumps(File directory, String names) {
		File[] dumps = directory.listFiles((dir, name) -> name.matches(names));
		return dumps == null ? new File[0] : dumps;
	}
}
