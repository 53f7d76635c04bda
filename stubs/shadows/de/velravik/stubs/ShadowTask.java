// Stand-in for the native engine's task results (libmaptripApi) behind maptripapi.Task.
package de.velravik.stubs;

import de.velravik.android.maptripapi.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Hands out a new handle to a finished task's result object.
 */
@Implements(value = Task.class, isInAndroidSdk = false)
public class ShadowTask extends ShadowBaseTask {

	@RealObject
	private Task<?> realTask;

	@Implementation
	protected int getResultObject() {
		ShadowBaseTask.State state = HandleTable.of(realTask, ShadowBaseTask.State.class);
		return state == null ? 0 : HandleTable.add(state.resultObject);
	}
}
