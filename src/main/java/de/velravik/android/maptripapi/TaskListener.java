package de.velravik.android.maptripapi;

/**
 * The TaskListener interface contains a set of methods which are called by the
 * TaskManager indicating a certain state of a given task. TaskListeners are
 * notified each time a said Task updates e.g.
 * 
 * 
 * @see TaskManager
 */
public interface TaskListener {

	/**
	 * Called by the TaskManager when the progress of a given task has changed.
	 * These events allow progress information to read from the Task and used
	 * in, e.g., a ProgressBar.
	 * 
	 * @param task
	 *            The Task object which was updated.
	 */
	public void taskProgress(BaseTask task);

	/**
	 * Called by the TaskManager when a task has finished. This Event is
	 * triggered when a task terminates either naturally (FINISHED) or by
	 * canceling the task (CANCELED).
	 * 
	 * @param task
	 *            The finished Task object.
	 */
	public void taskFinished(BaseTask task);

}
