/*
 * Debug screen that shows the app's memory figures and per-host HTTP statistics. Everything is
 * read again in onResume, so returning to the screen shows current values; statistics tracking
 * starts in onResume and ends in onStop.
 */
package de.velravik.maptrip;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.maptrip.adapter.HttpStatisticsItemAdapter;
import de.velravik.maptripapplib.R;
import de.velravik.util.Statistics;

/**
 * Developer screen: the memory use of the app (Java heap, native heap, free device memory) and
 * the HTTP traffic per host of the HttpStatisticsManager; refreshed on every resume.
 */
public class MemoryActivity extends AppActivity {

	/**
	 * Bytes per megabyte; the division by it is integer division, so 1.5 MB shows as 1.
	 */
	private static final long MB = 1024 * 1024;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.memory_view);
		setTitle(getString(R.string.memory_title));
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Memory");
		super.onResume();

		// Heap used is total minus free heap; heap max, native heap, free device memory, the
		// low-memory flag and downloaded KB follow, in the order the memory_info string expects.
		Runtime runtime = Runtime.getRuntime();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		((TextView) findViewById(R.id.memory_info)).setText(getString(R.string.memory_info,
				(runtime.totalMemory() - runtime.freeMemory()) / MB, runtime.maxMemory() / MB,
				Debug.getNativeHeapAllocatedSize() / MB, info.availMem / MB, info.lowMemory,
				HttpStatisticsManager.getDownloadedBytes() / 1024));

		((ListView) findViewById(R.id.memory_http_list))
				.setAdapter(new HttpStatisticsItemAdapter(this, HttpStatisticsManager.getList()));
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}
}
