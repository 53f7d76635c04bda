package de.velravik.android.maptripapi;

import java.lang.reflect.Constructor;

/**
 * The Task class represents a task within iW core. Tasks are executed in a
 * separate thread.
 * 
 * The result of the task when it is finished can be received via a JNI bridge
 * function.
 * 
 * @param <Type>
 *            The type of the task's result.
 */
public final class Task<Type> extends BaseTask {

	/**
	 * Result type token; getResult reads it to decide whether there is a result object to build.
	 */
	private Class<Type> cls;

	/*
	 * Package private interface
	 */
	private Task(int handle, Class<Type> c) {
	    super(handle);
        cls = c;
    }

    private native int getResultObject();

	/**
	 * Return the result of the task. This method should only be called
	 * when the Task is either canceled or finished.
	 * 
	 * @return The result of the task or null if no result is available.
	 */
	public Type getResult() {
		Type retval = null;

		// Primitive result types mean the task has no result object, so null is returned.
		if (cls.isPrimitive()) {
			// No Result
		} else {
			try {
				// The result type must declare a constructor taking an Integer handle;
				// setAccessible allows private ones such as those in Selection or Waypoint.
				Constructor<Type> ctor = cls
						.getDeclaredConstructor(new Class[] { Integer.class });
				ctor.setAccessible(true);
				
				int resultObjectHandle = getResultObject();
				retval = ctor.newInstance(new Object[] {new Integer(resultObjectHandle)});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	static {
		System.loadLibrary("maptripApi");
	}
}
