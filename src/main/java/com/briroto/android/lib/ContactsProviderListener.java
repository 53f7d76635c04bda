package com.briroto.android.lib;

import com.briroto.android.hal.GContactsListener;
import com.briroto.android.hal.GContactsProvider;

/*package*/ class ContactsProviderListener implements GContactsListener
{
    public ContactsProviderListener(ContactsManager mgr)
    {
        // Save manager
        contactsManager = mgr;
    }

    /**
     * Image caching starts only when every registered provider returns a non-null list. Each later
     * update that finds them all ready queues another load job.
     */
    public void contactsProviderUpdateComplete(GContactsProvider provider)
    {
        // See if all providers have updated
        int count = contactsManager.providers.length();
        boolean done = true;
        for (int ii=0; ii<count; ++ii)
        {
            // Is the provider done?
            GContactsProvider current = contactsManager.providers.at(ii);
            // A null list means this provider has not finished loading.
            if (null == current.getPeople())
            {
                // No - one is not done
                done = false;
            }
        }

        // If all providers have updated, initiate caching of contact images
        if (done)
        {
            contactsManager.startImageCaching();
        }
    }

    private ContactsManager contactsManager;
}
