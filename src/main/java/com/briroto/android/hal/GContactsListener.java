/*
 * Callback that receives the provider itself when one of its contact updates completes.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told when a contacts provider has finished an update.
 */
public interface GContactsListener extends GCommon
{
    public void contactsProviderUpdateComplete(GContactsProvider provider);
}
