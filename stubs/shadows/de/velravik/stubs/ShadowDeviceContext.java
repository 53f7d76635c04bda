// Stand-in for the device's service starts: Robolectric's context keeps each service started and
// runs none; Android creates a service declared in a process of its own in that process.
package de.velravik.stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric's context, except that a service the manifest puts in a process of its own
 * (android:process, such as the crash reporting library's sender) is created at its first start
 * and handed each intent on the main thread, as Android does in that process (one instance, which
 * an IntentService works through in turn); it keeps running when the app's own work stops. The
 * app's other services are only kept as started, as Robolectric does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceContext extends ShadowContextImpl {

	@RealObject
	private Context context;
	/** The services of other processes started from this context, by class. */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName started = super.startService(service);
		String process = null;
		try {
			if (service.getComponent() != null)
				process = context.getPackageManager().getServiceInfo(service.getComponent(), 0).processName;
		} catch (PackageManager.NameNotFoundException e) {
			// not in the manifest: Android starts nothing
		}
		// the app's process: its package's unless the manifest names another
		String own = context.getApplicationInfo().processName;
		if (process == null || process.equals(own != null ? own : context.getPackageName()))
			return started;
		// Android hands each intent to the instance running there
		final Intent intent = new Intent(service);
		ServiceController<? extends Service> instance = instance(service.getComponent());
		// Flags are always 0, and one counter numbers the starts of all such services together,
		// whereas Android numbers each service's starts on its own from 1.
		new Handler(Looper.getMainLooper()).post(() -> instance.withIntent(intent).startCommand(0, ++startId));
		return started;
	}

	/** The instance of a service of another process, created (on the main thread) with its first start. */
	private synchronized ServiceController<? extends Service> instance(ComponentName component) {
		ServiceController<? extends Service> instance = running.get(component.getClassName());
		if (instance == null) {
			instance = Robolectric.buildService(serviceClass(component));
			running.put(component.getClassName(), instance);
			// The instance lives in the test's own process and shares its static state. It is
			// never destroyed and is reused for every later start, whereas Android destroys a
			// service once it stops itself (as an IntentService does after its work) and creates a
			// new one at the next start.
			new Handler(Looper.getMainLooper()).post(instance::create);
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(ComponentName component) {
		try {
			return (Class<? extends Service>) Class.forName(component.getClassName(), true, context.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
