// Stand-in for the native engine's object store (libmaptripApi): the int handles it gives to Java.
package de.velravik.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * The engine stand-in's handle table: each int handle refers to one engine object (any Java
 * object holding its state); a duplicated handle refers to the same object, a released handle to
 * none. Shared by the engine shadows, used from the GL thread, the UI thread and finalizers.
 */
public final class HandleTable {

	/** State of an iterator handle: the elements it walks and its position. */
	static final class Cursor {
		final List<Object> items;
		int position;

		Cursor(List<?> items) {
			this.items = new ArrayList<Object>(items);
		}
	}

	private static final Map<Integer, Object> objects = new HashMap<Integer, Object>();
	private static int nextHandle = 1;

	private HandleTable() {
	}

	/** A new handle for object (0 for null). */
	public static synchronized int add(Object object) {
		if (object == null)
			return 0;
		int handle = nextHandle++;
		objects.put(handle, object);
		return handle;
	}

	/** The object a handle refers to, or null. */
	public static synchronized Object get(int handle) {
		return objects.get(handle);
	}

	/** The object a handle refers to when it is of the given type, else null. */
	public static <T> T get(int handle, Class<T> type) {
		Object object = get(handle);
		return type.isInstance(object) ? type.cast(object) : null;
	}

	/** The object behind a Handle subclass instance (its int field "handle"). */
	public static <T> T of(Object handleObject, Class<T> type) {
		return handleObject == null ? null : get(handleOf(handleObject), type);
	}

	/** The int handle of a Handle subclass instance. */
	public static int handleOf(Object handleObject) {
		return ReflectionHelpers.<Integer>getField(handleObject, "handle");
	}

	/** A second handle to the same object, 0 when the handle is unknown. */
	public static synchronized int duplicate(int handle) {
		return add(objects.get(handle));
	}

	/** Drops a handle; the object lives on under its other handles. */
	public static synchronized boolean release(int handle) {
		return objects.remove(handle) != null;
	}

	/** An iterator handle over the given objects (each element gets its own handle when fetched). */
	public static int iterator(List<?> items) {
		return add(new Cursor(items));
	}

	/** Forgets every handle (between tests); numbers are not given out again. */
	public static synchronized void clear() {
		objects.clear();
	}
}
