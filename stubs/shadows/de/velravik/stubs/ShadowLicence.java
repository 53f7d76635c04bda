// Stand-in for the native engine's licence check (libmaptripApi) in maptripapi.Licence.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Licence;
import de.velravik.android.maptripapi.LicenceFeature;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * There is no valid licence unless a test's own call to {@link #setLicence} has set one; the
 * licence server stand-in refuses every online request without it. The licence's features are
 * the names that call gave; the last error is the code of the last refusal.
 */
@Implements(value = Licence.class, isInAndroidSdk = false)
public class ShadowLicence {

	private static List<String> licencedFeatures;
	private static int lastError;

	/** For tests only: a valid licence with the given feature names (e.g. "Truck"). */
	public static synchronized void setLicence(String... features) {
		licencedFeatures = new ArrayList<String>(Arrays.asList(features));
	}

	private static synchronized boolean isLicenced() {
		return licencedFeatures != null;
	}

	@Implementation
	protected static synchronized ApiError checkLicence() {
		if (isLicenced())
			return ApiError.OK;
		lastError = ApiError.NO_LICENCE.getIntVal();
		return ApiError.NO_LICENCE;
	}

	@Implementation
	protected static synchronized int getLastError() {
		return lastError;
	}

	@Implementation
	protected static synchronized Iterable<LicenceFeature> getFeatures() {
		List<String> features = isLicenced() ? licencedFeatures : Collections.<String>emptyList();
		return new IteratorImpl<LicenceFeature>(HandleTable.iterator(features), LicenceFeature.class);
	}

	/** The online request finishes at once; its end reaches the registered TaskListener on the GL thread. */
	@Implementation
	protected static Task<Void> requireLicenceOnline() {
		final Task<Void> task = ShadowBaseTask.newTask(isLicenced()
				? new ShadowBaseTask.State(ApiError.OK, "", null)
				: new ShadowBaseTask.State(ApiError.NO_LICENCE, "licence server refused the request", null), Void.class);
		ShadowNativeHelper.post(new Runnable() {
			@Override
			public void run() {
				TaskListener listener = ReflectionHelpers.getStaticField(Licence.class, "taskListener");
				if (listener != null)
					listener.taskFinished(task);
			}
		});
		return task;
	}

	@Resetter
	public static synchronized void reset() {
		licencedFeatures = null;
		lastError = 0;
	}
}
