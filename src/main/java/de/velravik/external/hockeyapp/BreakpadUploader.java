/*
 * checkDumpFilesAvailable records the .dmp files of a directory, and doUpload posts that recorded
 * list from one background thread, one multipart request per file. A file is deleted only after a
 * 2xx reply, so a dump whose upload failed stays on disk for a later run.
 */
package de.velravik.external.hockeyapp;

import android.os.Build;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptripapplib.R;
import de.velravik.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the native crash dumps (*.dmp) to the crash server (setting server_crashdump) as
 * multipart form data, one request per dump; a dump is deleted once the server took it.
 */
public class BreakpadUploader {

	private static final String TAG = "BreakpadUploader";
	private static final String BOUNDARY = "----BreakpadUploaderBoundary";

	/**
	 * Last result of checkDumpFilesAvailable; it stays empty until that runs, so doUpload without
	 * it sends nothing.
	 */
	private File[] dumpFiles = new File[0];
	private Thread uploadThread = null;

	/**
	 * Looks for dump files in the directory.
	 */
	public boolean checkDumpFilesAvailable(String dir) {
		File[] files = null;
		if (dir != null) {
			files = new File(dir).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File d, String name) {
					return name.endsWith(".dmp");
				}
			});
		}
		// A null dir and an unreadable one, where listFiles gives null, both end as an empty list.
		dumpFiles = files != null ? files : new File[0];
		return dumpFiles.length > 0;
	}

	/**
	 * Uploads the dumps found by checkDumpFilesAvailable in the background.
	 */
	public void doUpload() {
		// A second call while an upload is running is ignored instead of posting the same files
		// twice.
		if (uploadThread != null && uploadThread.isAlive()) {
			return;
		}
		// Captured so a later checkDumpFilesAvailable call can't change the list the thread walks.
		final File[] files = dumpFiles;
		final String serverUrl = MaptripApplication.Instance().getString(R.string.server_crashdump);
		uploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (File dump : files) {
					if (upload(serverUrl, dump)) {
						dump.delete();
					}
				}
			}
		}, TAG);
		uploadThread.start();
	}

	private boolean upload(String serverUrl, File dump) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// The first part is a text field named log holding device, model and Android release,
			// each line ended by CRLF.
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"log\"\r\n\r\n"
					+ "Device: " + Build.DEVICE + "\r\nModel: " + Build.MODEL + "\r\nAndroid: " + Build.VERSION.RELEASE + "\r\n");
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\""
					+ dump.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(dump);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			// The closing boundary carries two trailing dashes, which ends the multipart body.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			int status = conn.getResponseCode();
			Log.i(TAG, "upload " + dump.getName() + " status " + status);
			// Any 2xx counts as accepted: 201 / 100 is 2, while 302 gives 3.
			return status / 100 == 2;
		} catch (Exception e) {
			Log.e(TAG, "upload " + dump.getName() + " failed " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
