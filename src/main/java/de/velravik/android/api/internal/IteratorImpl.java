package de.velravik.android.api.internal;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.IGLMapView;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Implementation of an iterator for objects. It offers the usual three functions hasNext(), next()
 * and remove(). An iterator can only move forward.
 * 
 */
public class IteratorImpl<Type> implements Iterator<Type>, Iterable<Type> {
	private int iterator_handle = 0; // internal native iterator
	private Class<Type> cls;
	/**
	 * Holds the element handle fetched ahead by hasNext. A value of 0 or less means nothing is
	 * pending.
	 */
	private int value;

	public IteratorImpl(int handle, Class<Type> cls) {
		this.value = 0;
		this.iterator_handle = handle;
		this.cls = cls;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		// The element fetched here is kept, so calling hasNext repeatedly does not skip elements.
		if (this.value <= 0) {
			this.value = itrGetNext(iterator_handle);
			if (this.value <= 0) {
				return false;
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#next()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Type next() {
		if (this.value <= 0) {
			this.value = itrGetNext(iterator_handle);
		}
		if (this.value <= 0)
			throw new NoSuchElementException();
		Object ret = null;
		try {
			// The element class must declare a constructor taking Integer. If creating the element
			// fails, next returns null instead of throwing.
			Constructor<Type> ctor = cls
					.getDeclaredConstructor(Integer.class);
			ctor.setAccessible(true);
			ret = ctor.newInstance(new Integer(this.value));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared so that the following call fetches a new element.
		this.value = 0;
		return (Type) ret;
	}

	/**
	 * Returns the size of the object this iterator is associated with.
	 */
	public int count() {
		return itrGetCount(iterator_handle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IteratorImpl<Type> iterator() {
		// Rewinds the native iterator and returns this same object, so every for-each loop shares
		// one position.
		itrBegin(iterator_handle);
		this.value = 0;
		return this;
	}

	@Override
	protected void finalize() throws Throwable {
		ApiHelper apiHelper = ApiHelper.Instance();
		if (apiHelper == null) {
			// System should be already uninit...
			HandleUtils.hndRelease(iterator_handle);
		} else {
		    final IGLMapView view = apiHelper.getGLSurfaceView();
		    if(view == null) {
		    	// System could be already uninit...
		    	HandleUtils.hndRelease(iterator_handle);
		    } else {
		    	// The release is queued to the GL thread when a view exists, the same as in
		    	// Handle.finalize.
		    	view.queueEvent(new Runnable() {
		            @Override
		            public void run() {
		                HandleUtils.hndRelease(iterator_handle);
		        }});
		    }
		}
	}

	private native int itrBegin(int iterator_handle);

	private native int itrGetNext(int iterator_handle);

	private native int itrGetAt(int iterator_handle, int pos);

	private native int itrGetCount(int iterator_handle);
}
