package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Holds the three built-in handoff providers keyed by provider id and tracks at most one active
 * provider. Changes of provider are reported to listeners as event type 12.
 */
class HandoffManagerImpl implements GHandoffManagerPrivate
{
    private GBrirotoPrivate _briroto;
    private CommonSink sink;
    private GHashtable<String, GHandoffProviderPrivate> providers;
    private GHandoffProviderPrivate activeProvider;

    public HandoffManagerImpl()
    {
        sink = new CommonSink(Helpers.staticString("Handoff"));
        providers = new GHashtable<>();

        GHandoffProviderPrivate provider;

        provider = new GogoService();
        providers.put(provider.getProviderId(), provider);

        provider = new MojioHandoffProvider();
        providers.put(provider.getProviderId(), provider);

        provider = new TicketHandoffProvider();
        providers.put(provider.getProviderId(), provider);
    }

    @Override
    public GHandoffProvider getHandoffProvider()
    {
        return activeProvider;
    }

    @Override
    public void overrideProviderConfig(String provider_id, GPrimitive config)
    {
        // make sure briroto not running
        if (null == _briroto)
        {
            // Overrides apply only while _briroto is null, that is, before start or after stop.
            // Each key of config replaces the same key in the provider's current config and other
            // keys stay as they are. A null or empty id, a null config, an unknown provider or a
            // provider without a config makes this a no-op.
            if (!Helpers.isEmpty(provider_id) && (null != config))
            {
                GHandoffProviderPrivate provider = providers.get(provider_id);
                if (null != provider)
                {
                    GPrimitive currentConfig = provider.getConfig();
                    if (null != currentConfig)
                    {
                        Enumeration<String> keys = config.getKeys();
                        while (keys.hasMoreElements())
                        {
                            String key = keys.nextElement();
                            currentConfig.put(key, config.get(key).clone());
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean forceHandoffProvider(String provider_id, GPrimitive profile)
    {
        // Fails when a non-forceable provider is active, the id is null or unknown, or the named
        // provider is not forceable. Returns true only once the provider has been made active.
        boolean success = false;

        // If no non-forceable handoff provider is active
        if ((null == activeProvider) || activeProvider.isForceable())
        {
            // Do quick valid str check
            if ((null != provider_id) && providers.containsKey(provider_id))
            {
                GHandoffProviderPrivate provider = providers.get(provider_id);
                if ((null != provider) && provider.isForceable())
                {
                    // Set profile and active provider
                    provider.setProfile(profile);
                    // If this provider is already active, nothing changes and no event fires, but
                    // its profile has still been replaced.
                    setHandoffProvider(provider);
                    success = true;
                }
            }
        }

        return success;
    }

    @Override
    public boolean disableHandoffProvider()
    {
        // Only a forceable provider can be turned off here; a non-forceable active provider stays
        // active and false is returned.
        boolean success = false;

        // If there is a forced handoff provider
        if (null != activeProvider && activeProvider.isForceable())
        {
            // Stop using it
            setHandoffProvider(null);
            success = true;
        }

        return success;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        GHandoffProviderPrivate provider;

        // Set before the providers start; while set, overrideProviderConfig does nothing.
        _briroto = briroto;

        Enumeration<String> keys = providers.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            provider = providers.get(key);
            provider.start(_briroto);
        }
    }

    @Override
    public void stop()
    {
        GHandoffProviderPrivate provider;

        Enumeration<String> keys = providers.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            provider = providers.get(key);
            provider.stop();
        }

        // Cleared after the providers stop, which allows config overrides again.
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Only the active provider follows the active flag; the other providers are untouched.
        if (null != activeProvider)
        {
            activeProvider.setActive(active);
        }
    }

    @Override
    public void setHandoffProvider(GHandoffProviderPrivate provider)
    {
        // If the handoff provider changes
        if (provider != activeProvider)
        {
            // If a forced provider is being turned off
            if ((null != activeProvider) && activeProvider.isForceable())
            {
                // The old forced provider is deactivated before the new one is activated.
                activeProvider.deactivateProvider();
            }
            // If the new provider will be forced
            if ((null != provider) && (true == provider.isForceable()))
            {
                provider.activateProvider();
            }

            // Set provider
			activeProvider = provider;

            // Indicate change 
            int state = (null == activeProvider) ? BrirotoEvents.HANDOFF_PROVIDER_DISCONNECTED : BrirotoEvents.HANDOFF_PROVIDER_CONNECTED;
            // Code 4 when no provider remains and 1 when one is set; extra is the new provider and
            // may be null. _briroto is null if this runs before start.
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_HANDOFF, state, activeProvider);
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    public boolean removeAllListeners()
    {
        return sink.removeAllListeners();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // This manager is passed as the event source.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long context)
    {
        return sink.hasContext(context);
    }

    @Override
    public void associateContext(long context, Object value)
    {
        sink.associateContext(context, value);
    }

    @Override
    public Object getContext(long context)
    {
        return sink.getContext(context);
    }

    @Override
    public void clearContext(long context)
    {
        sink.clearContext(context);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        this.sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }
}
