package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GContactsProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/*package*/ class ContactsManager implements GContactsManager
{
    public ContactsManager()
    {
        // Allocate internal holders
        providers = new GVector<GContactsProvider>();
        // Null means no merged people set yet. This differs from an empty set, which drops
        // lookups.
        searchPeople = null;
        searchLists = new GVector<GPersonListPrivate>();
        lookupHolders = new GVector<GPeopleHolder>();
    }

    public void start(GBriroto briroto)
    {
        // Save info
        _briroto = (GBrirotoPrivate)briroto;
        _handler = briroto.getHandler();
        _jobQueue = new JobQueueImpl(_handler);
        _jobQueue.start(2);

        // Start all contacts providers
        int count = providers.length();
        for (int ii=0; ii<count; ++ii)
        {
            GContactsProvider provider = providers.at(ii);
            // Providers added before start are started here. Later ones are started by
            // addProvider. Each gets its own listener.
            provider.start(new ContactsProviderListener(Helpers.<ContactsManager>wrapThis(this)), _handler);
        }
    }

    public void stop()
    {
        // Stop all internal structures
        clear();

        // Cleanup job queue
        _jobQueue.stop(true);
        _jobQueue = null;

        // Stop all providers
        int count = providers.length();
        for (int ii=0; ii<count; ++ii)
        {
            GContactsProvider provider = providers.at(ii);
            provider.stop();
        }

        // Cleanup internal structures
        providers.removeAllElements();
        searchPeople = null;
        _handler = null;
        // A null _briroto marks the manager as stopped. getPersonList, findPeopleForInvites and
        // startImageCaching then do nothing.
        _briroto = null;
    }

    public void setActive(boolean active)
    {
        // Set active state of all providers
        int count = providers.length();
        for (int ii=0; ii<count; ++ii)
        {
            GContactsProvider provider = providers.at(ii);
            provider.setActive(active);
        }
    }

    public void addProvider(GContactsProvider provider)
    {
        // Always add to list of providers
        providers.addElement(provider);

        // Start the provider and register ourselves as a listener if already running
        if (null != _briroto)
        {
            provider.start(new ContactsProviderListener(Helpers.<ContactsManager>wrapThis(this)), _handler);
        }
    }

    public void refresh()
    {
        // Initiate refresh on all providers
        int count = providers.length();
        for (int ii=0; ii<count; ++ii)
        {
            GContactsProvider provider = providers.at(ii);
            provider.refresh();
        }
    }

    /**
     * Returns null before start(). Otherwise the search runs at once if people are known, or later
     * when setPeople delivers them.
     */
    public GPersonList getPersonList(String pattern, int compareType)
    {
        // Create a holder for the contacts search
        GPersonListPrivate personList = null;
        if (null != _briroto)
        {
            personList = new PersonSearch(_briroto, _jobQueue, pattern, compareType);

            // Keep in a list
            searchLists.addElement(personList);

            // If already have up to date contacts set, call into contacts search
            if (null != searchPeople)
            {
                personList.search(searchPeople);
            }
        }
        return personList;
    }

    public void abort(GPersonList personList)
    {
        // Abort contacts search
        GPersonListPrivate search = (GPersonListPrivate)personList;
        // personList must come from getPersonList; the cast fails for any other GPersonList.
        search.abort();

        // Remove from list of outstanding requests
        searchLists.removeElement(search);
    }

    /**
     * Does nothing before start(). Lookups made before the first people set are held. Later ones
     * run only if the set is not empty.
     */
    public void findPeopleForInvites(GArray<GInvite> invites, GEvent e)
    {
        if (null != _briroto)
        {
            // Create holder for results
            GPeopleHolder holder = new InvitePersonJob(_briroto, invites, e);

            // If we have the contacts set, initiate lookup
            if (null != searchPeople)
            {
                // Only process if we have a list of people to match against
                int count = searchPeople.length();
                // With an empty people set the holder is dropped and never run.
                if (count > 0)
                {
                    // Process this lookup immediately
                    holder.setPeople(searchPeople);
                    _jobQueue.addJob((GJob)holder);
                }
            }
            else
            {
                // Cache lookup in our internal state
                lookupHolders.addElement(holder);
            }
        }
    }

    public void clear()
    {
        // Searches are aborted and lookups are dropped; no pending lookup is run.
        clearSearch();
        clearLookup();
    }

    public void clearSearch()
    {
        // Abort any outstanding contact searches
        int count = searchLists.size();
        for (int ii=0; ii<count; ++ii)
        {
            GPersonListPrivate list = searchLists.elementAt(ii);
            list.abort();
        }

        // Dump list of searches
        searchLists.removeAllElements();
    }

    public void clearLookup()
    {
        // Dump list of lookup holders
        lookupHolders.removeAllElements();
    }

    /**
     * Searches stay registered, so each new people set re-runs every one until abort() or clear().
     */
    private void applyToSearches()
    {
        // Update all previous searches with new people list
        if (null != searchPeople)
        {
            int count = searchLists.size();
            for (int ii=0; ii<count; ++ii)
            {
                GPersonListPrivate personList = searchLists.elementAt(ii);
                personList.search(searchPeople);
            }
        }
    }

    /**
     * Held lookups run once. The list is cleared even when the set is empty, so those lookups are
     * discarded without running.
     */
    private void applyToLookups()
    {
        // Update all previous lookups with new people list
        if (null != searchPeople)
        {
            // Only process if we have a list of people to match against
            int count = searchPeople.length();
            if (count > 0)
            {
                int lookupCount = lookupHolders.size();
                for (int ii=0; ii<lookupCount; ++ii)
                {
                    GPeopleHolder holder = lookupHolders.elementAt(ii);
                    holder.setPeople(searchPeople);
                    _jobQueue.addJob((GJob)holder);
                }
            }
            // Always remove lookup background performer after we add to handler
            clearLookup();
        }
    }

    /*package*/ final void startImageCaching()
    {
        // Ignored once stopped, because _jobQueue is null then.
        if (null != _briroto)
        {
            ContactsLoadJob loader = new ContactsLoadJob(Helpers.<ContactsManager>wrapThis(this), _briroto.getImageCache());
            _jobQueue.addJob(loader);
        }
    }

    /*package*/ final void setPeople(GVector<GPerson> people)
    {
        // Cache people
        searchPeople = people;

        // Notify all previous searches with the new set of people
        applyToSearches();

        // Notify all previous lookups
        applyToLookups();
    }

    private GBrirotoPrivate _briroto;
    private GHandler _handler;
    private GJobQueue _jobQueue;
    /**
     * Set only by a finished ContactsLoadJob; cleared by stop().
     */
    private GVector<GPerson> searchPeople;
    /*package*/ GVector<GContactsProvider> providers;
    private GVector<GPersonListPrivate> searchLists;
    private GVector<GPeopleHolder> lookupHolders;
}
