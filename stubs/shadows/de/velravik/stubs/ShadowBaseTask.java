// Stand-in for the native engine's asynchronous tasks (libmaptripApi) behind maptripapi.BaseTask.
package de.velravik.stubs;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Reads a task's outcome from its {@link State} in the {@link HandleTable}. A task the engine
 * works on ({@link #start}) runs on a thread of its own, as the engine's do: it is unfinished when
 * handed out, reports its progress (percent) and its end to the TaskListener of its facade on the
 * GL thread, and join waits for it.
 */
@Implements(value = BaseTask.class, isInAndroidSdk = false)
public class ShadowBaseTask {

	/** How long the engine takes at least for a task it works on. */
	static final long TASK_MS = 100;
	/** How long the end of the app waits at most for a task the engine works on. */
	private static final long WAIT_MS = 10000;
	/** The threads of the tasks the engine works on. */
	private static final Set<Thread> running = ConcurrentHashMap.newKeySet();

	/** A task's outcome, known once it has finished. */
	public static final class State {
		volatile ApiError result;
		volatile String errorDescription = "";
		volatile Object resultObject;
		volatile double progress;
		private final CountDownLatch finished = new CountDownLatch(1);

		/** A finished task's outcome. */
		public State(ApiError result, String errorDescription, Object resultObject) {
			finish(result, errorDescription, resultObject);
		}

		/** A task not finished yet. */
		State() {
		}

		void finish(ApiError result, String errorDescription, Object resultObject) {
			this.result = result;
			this.errorDescription = errorDescription;
			this.resultObject = resultObject;
			this.progress = 100;
			finished.countDown();
		}

		boolean isFinished() {
			return finished.getCount() == 0;
		}
	}

	/** The engine's work on a task: its outcome, computed on the task's thread. */
	interface Work {
		State run(Progress progress) throws Exception;
	}

	/** Reports a task's progress (percent) while it runs. */
	interface Progress {
		void report(double percent);
	}

	@RealObject
	private BaseTask realTask;

	/** A Java Task for a new finished task, built as the engine builds it (private constructor). */
	public static <T> Task<T> newTask(State state, Class<T> resultType) {
		return ReflectionHelpers.callConstructor(Task.class, ClassParameter.from(int.class, HandleTable.add(state)),
				ClassParameter.from(Class.class, resultType));
	}

	/**
	 * A Java Task the engine works on: work runs on a thread of its own after {@link #TASK_MS};
	 * its progress and its end reach the TaskListener that facade keeps (its static field
	 * taskListener) on the GL thread.
	 */
	static <T> Task<T> start(final Class<?> facade, Class<T> resultType, final Work work) {
		final State state = new State();
		final Task<T> task = newTask(state, resultType);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				State outcome;
				try {
					Thread.sleep(TASK_MS);
					outcome = work.run(new Progress() {
						@Override
						public void report(double percent) {
							state.progress = percent;
							tell(facade, task, false);
						}
					});
				} catch (Exception e) {
					outcome = new State(ApiError.INTERNAL, String.valueOf(e), null);
				}
				state.finish(outcome.result, outcome.errorDescription, outcome.resultObject);
				tell(facade, task, true);
				running.remove(Thread.currentThread());
			}
		}, "engine task");
		running.add(thread);
		thread.start();
		return task;
	}

	/**
	 * Waits until the engine has done the work of the tasks it works on (which may ask a server),
	 * those started meanwhile too: the end of a test waits for it before the servers stop; at most
	 * WAIT_MS for each.
	 */
	public static void awaitTasks() {
		try {
			while (!running.isEmpty())
				for (Thread thread : running.toArray(new Thread[0])) {
					thread.join(WAIT_MS);
					running.remove(thread);
				}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The type Task.getResult builds a list of waypoints with (from the Integer handle of the result). */
	@SuppressWarnings("unchecked")
	static Class<Iterable<Waypoint>> waypointList() {
		return (Class<Iterable<Waypoint>>) ReflectionHelpers.loadClass(ShadowBaseTask.class.getClassLoader(),
				"de.velravik.android.maptripapi.WaypointIterator");
	}

	/** The outcome of a search: the waypoints found. */
	static State found(ApiError result, List<ShadowWaypoint.State> found) {
		return new State(result, "", new HandleTable.Cursor(found));
	}

	private static void tell(final Class<?> facade, final BaseTask task, final boolean finished) {
		ShadowNativeHelper.post(new Runnable() {
			@Override
			public void run() {
				TaskListener listener = ReflectionHelpers.getStaticField(facade, "taskListener");
				if (listener != null && finished)
					listener.taskFinished(task);
				else if (listener != null)
					listener.taskProgress(task);
			}
		});
	}

	private State state() {
		return HandleTable.of(realTask, State.class);
	}

	@Implementation
	protected ApiError getReturnValue() {
		State state = state();
		return state == null ? ApiError.OBJ_NOT_FOUND
				: state.isFinished() ? state.result : ApiError.ASYNC_OPERATION_STILL_RUNNING;
	}

	@Implementation
	protected double getProgress() {
		State state = state();
		return state == null ? 0 : state.progress;
	}

	@Implementation
	protected String getLastErrorDescription() {
		State state = state();
		return state == null || !state.isFinished() ? "" : state.errorDescription;
	}

	/** Waits until the task has finished. */
	@Implementation
	protected ApiError joinNative() {
		State state = state();
		try {
			if (state != null)
				state.finished.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return getReturnValue();
	}
}
