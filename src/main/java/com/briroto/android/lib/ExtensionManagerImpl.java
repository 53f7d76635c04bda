package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ExtensionManagerImpl implements GExtensionListener, GExtensionManager
{
	public ExtensionManagerImpl()
	{
		_extensions = new GVector<GExtension>();
		// The manager starts inactive, so an extension added after start is made inactive until
		// setActive(true).
		_isActive = false;
	}

	@Override
	public GArray<GExtension> getExtensions()
	{
		return _extensions;
	}
	
	@Override
	public void add(GExtension extension)
	{
		// Extensions added before start are only stored here. start later starts all of them.
		_extensions.addElement(extension);

		// If Briroto is started
		if(_briroto != null)
		{
			// Start the extension too.
			extension.start(_briroto,wrapListener());
			
			// If we are currently inactive
			if (!_isActive)
			{
				// Inactivate the extension.
				extension.setActive(false);
			}
		}
	}
	
	@Override
	public void enable(GExtension extension, boolean active)
	{
	}
	
	@Override
	public void start(GBriroto host)
	{
		// Store the host Briroto SDK
		_briroto = host;
		
		// Keep a reference to our listener so we don't need to recreate it
		GExtensionListener listener = wrapListener();
		
		// For each extension
		int count = _extensions.size();
		for (int i=0;i<count;++i)
		{
			// Start the extension
			GExtension extension = _extensions.elementAt(i);
			// All extensions share the one wrapped listener created above.
			extension.start(_briroto,listener);
			
			// If we are currently inactive
			if (!_isActive)
			{
				// Inactivate the extension.
				extension.setActive(false);
			}
		}
	}
	
	@Override
	public void stop()
	{
		// For each extension
		int count = _extensions.size();
		for (int i=0;i<count;++i)
		{
			// Stop the extension
			GExtension extension = _extensions.elementAt(i);
			// Every extension is stopped before the list is cleared. After a later start,
			// extensions must be added again.
			extension.stop();
		}
		
		// Clear the extensions vector
		_extensions.removeAllElements();
		
		// Clear other references for future GC
		_briroto = null;
		_activeExtension = null;
	}
	
	@Override
	public void setActive(boolean active)
	{
		// If this is a change in active states
		if (_isActive != active)
		{
			// Update our state and tell extensions we changed
			_isActive = active;
		
			int count = _extensions.size();
			for (int i=0;i<count;++i)
			{
				// Tell this extension about it
				GExtension extension = _extensions.elementAt(i);
				// Extensions are notified only when the state actually changes, so repeated calls
				// with the same value do nothing.
				extension.setActive(_isActive);
			}
		}
	}

	@Override
	public void setBrand(String brand)
	{
		_brand = brand;
	}
	
	@Override
	public void activated(GExtension extension)
	{
		// If we are already active
		if (_activeExtension != null)
		{
			// Only bark if we are attempting to activate a different extension
			if (_activeExtension != extension)
			{
				// A conflicting activation only logs. The new extension still replaces the active
				// one and its brand is applied.
				Debug.log(Debug.ERROR,"[ExtensionManager.activated] Attempting to activate extension " + extension.getName() +
						" while extension " + _activeExtension.getName() + " is active");
			}
		}
		
		// Remember active extension
		_activeExtension = extension;
		
		// Change brand
		_briroto.setBrand(_activeExtension.getBrand());
	}
	
	/**
	 * Deactivating an extension that is not the active one only logs. Otherwise the active slot is
	 * cleared and the brand from setBrand is restored. This relies on start having set _briroto.
	 */
	@Override
	public void deactivated(GExtension extension)
	{
		// If another extension is the active one
		if ((_activeExtension != null) && (_activeExtension != extension))
		{
			// Issue a warning
			Debug.log(Debug.ERROR,"[ExtensionManager:deactivated] Attempting to deactivate extension " + extension.getName() +
					" while extension " + _activeExtension.getName() + " is active");
		}
		else
		{
			// Clear active extension
			_activeExtension = null;
			
			// Restore default brand
			_briroto.setBrand(_brand);
		}
	}

	private GExtensionListener wrapListener()
	{
		return Helpers.wrapThis(this);
	}
	
	private GBriroto _briroto;
	private GVector<GExtension> _extensions;
	private GExtension _activeExtension;
	private boolean _isActive;
	private String _brand;
}
