/*
 * Dispatches URI loads to registered content providers in registration order. load uses the first
 * provider whose isMatches accepts the URI and returns what that provider gives, or null when no
 * provider matches. stop forwards to every registered provider.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/*package*/ class ContentResolverImpl implements GContentResolver
{
    public ContentResolverImpl()
    {
        providers = new GVector<GContentProvider>();
    }

    @Override
    public boolean isMatches(GUri uri)
    {
        // The resolver never claims a URI itself; matching is left to its providers.
        return false;
    }

    @Override
    public GCommon load(GUri uri)
    {
        int count = providers.size();
        for (int ii=0; ii<count; ++ii)
        {
            // Check for match
            GContentProvider provider = providers.elementAt(ii);
            if (!provider.isMatches(uri))
            {
                continue;
            }

            // Use provider to load data
            try
            {
                return provider.load(uri);
            }
            catch (Exception e)
            {
                // A provider that throws is logged, and load returns null.
                Debug.ex(e, false);
            }
            // Only the first matching provider is used; later providers are not tried even when
            // its load throws.
            break;
        }

        // No matching provider found or loading failed
        return null;
    }

    @Override
    public void stop()
    {
        int count = providers.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GContentProvider provider = providers.elementAt(ii);
            provider.stop();
        }
    }

    @Override
    public void registerProvider(GContentProvider provider)
    {
        providers.addElement(provider);
    }

    private GVector<GContentProvider> providers;
}
