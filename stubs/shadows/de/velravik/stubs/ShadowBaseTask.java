// Stand-in for the native engine's asynchronous tasks (libmaptripApi) behind maptripapi.BaseTask.
package de.velravik.stubs;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.enums.ApiError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Reads a task's outcome from its {@link State} in the {@link HandleTable}.
 */
@Implements(value = BaseTask.class, isInAndroidSdk = false)
public class ShadowBaseTask {

	/** A task's outcome; the stand-in's tasks are finished when they are handed out. */
	public static final class State {
		final ApiError result;
		final String errorDescription;
		final Object resultObject;

		public State(ApiError result, String errorDescription, Object resultObject) {
			this.result = result;
			this.errorDescription = errorDescription;
			this.resultObject = resultObject;
		}
	}

	@RealObject
	private BaseTask realTask;

	/** A Java Task for a new finished task, built as the engine builds it (private constructor). */
	public static <T> Task<T> newTask(State state, Class<T> resultType) {
		return ReflectionHelpers.callConstructor(Task.class, ClassParameter.from(int.class, HandleTable.add(state)),
				ClassParameter.from(Class.class, resultType));
	}

	private State state() {
		return HandleTable.of(realTask, State.class);
	}

	@Implementation
	protected ApiError getReturnValue() {
		State state = state();
		return state == null ? ApiError.OBJ_NOT_FOUND : state.result;
	}

	@Implementation
	protected double getProgress() {
		return state() == null ? 0 : 1;
	}

	@Implementation
	protected String getLastErrorDescription() {
		State state = state();
		return state == null ? "" : state.errorDescription;
	}

	@Implementation
	protected ApiError joinNative() {
		return getReturnValue();
	}
}
