/*
 * Holds one image's URL, drawable and a load state (0 empty, 1 loading, 2 loaded), and passes the
 * fetch itself to an attached GImageCache through load(). Listener registration, event forwarding
 * and per-class context storage all delegate to a CommonSink. attachCache has to run first:
 * without a cache, loading a non-empty URL from state 0 returns false, and unload always returns
 * false.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CachedImage implements GImagePrivate
{
	// States: 0 = empty, 1 = loading, 2 = loaded

	public CachedImage()
	{
		this.state = 0;
		// Each instance builds its own CommonSink, so listeners and contexts are never shared
		// between images.
		this.sink = new CommonSink(Helpers.staticString("Image"));
	}

	public CachedImage(String url, GDrawable drawable)
	{
		// A non-null drawable marks the image loaded (2) at once, so load() returns true without
		// asking the cache; a null one leaves it empty (0).
		this.state = (drawable != null) ? 2 : 0;
		this.url = url;
		this.drawable = drawable;
		this.sink = new CommonSink(Helpers.staticString("Image"));
	}

	/*
	** GImage
	*/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getState()
	{
		return this.state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUrl()
	{
		return this.url;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GDrawable getDrawable()
	{
		return this.drawable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean load()
	{
		// Assume success
		boolean result = true;
		
		// No need to load if we're already loaded or loading
		if ((2 != this.state) &&
			(1 != this.state))
		{
			// We can't load image without a url
			if (Helpers.isEmpty(this.url))
			{
				// With an empty URL there is nothing to fetch, so the drawable is cleared and true
				// is returned, but the state is left as it was (0 stays 0).
				this.drawable = null;
				result = true;
			}
			// Go ahead and try to load with the image cache
			else
			{
				// The cache gets a wrapped reference to this image plus the URL, and its extract
				// result becomes the return value; with no cache attached the load fails with
				// false.
				result = (this.cache != null) ? this.cache.extract(Helpers.wrapThis(this), this.url) : false;
			}
		}

		// Provide result
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean unload()
	{
		// Release drawable if loaded
		boolean result = false;
		// Unloading is refused while a load is in flight (state 1) or when no cache is attached.
		// Otherwise the drawable is dropped, the state goes back to 0 (even if it was already 0)
		// and true is returned.
		if ((1 != this.state) &&
			(this.cache != null))
		{
			this.drawable = null;
			this.state = 0;
			result = true;
		}
		
		return result;
	}

	/*
	** GImagePrivate
	*/
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setState(int state)
	{
		// Any int is stored unchecked; load() and unload() give special meaning only to 1 and 2,
		// so other values act like 0 there.
		this.state = state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDrawable(GDrawable drawable)
	{
		this.drawable = drawable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attachCache(GImageCache cache)
	{
		this.cache = cache;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSupportedCache(int supportedCache)
	{
		this.supportedCache = supportedCache;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSupportedCache()
	{
		return this.supportedCache;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHashCode(String code)
	{
		this.hashCode = code;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHashCode()
	{
		return this.hashCode;
	}

	/*
	** GEventSink
	*/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addListener(GEventListener listener)
	{
		return this.sink.addListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeListener(GEventListener listener)
	{
		return this.sink.removeListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public GArray<GEventListener> getListeners()
	{
		return this.sink.getListeners();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
	{
		// Forward event to any listeners
		this.sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, extra);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasContext(long clazz)
	{
		return this.sink.hasContext(clazz);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void associateContext(long clazz, Object context)
	{
		this.sink.associateContext(clazz, context);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getContext(long clazz)
	{
		return this.sink.getContext(clazz);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearContext(long clazz)
	{
		this.sink.clearContext(clazz);
	}

	@Override
	public Enumeration<Long> getContextKeys()
	{
		return this.sink.getContextKeys();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deriveContext(GEventSink base)
	{
		this.sink.deriveContext(base);
	}

	/*
	** Members
	*/

	private int state;
	private String url;
	private String hashCode;
	private GDrawable drawable;
	/**
	 * Defaults to 3 until setSupportedCache replaces it; nothing else in this class reads or
	 * changes it.
	 */
	private int supportedCache = 3;
	private GImageCache cache;
	private CommonSink sink;
}
