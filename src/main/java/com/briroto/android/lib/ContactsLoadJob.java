package com.briroto.android.lib;

import com.briroto.android.hal.GContactsProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/*package*/ class ContactsLoadJob extends CacheJob
{
    /**
     * Takes each provider's list when the job is created. This needs every list to be non-null,
     * which ContactsProviderListener checks before asking for this job.
     */
    public ContactsLoadJob(ContactsManager mgr, GImageCache cache)
    {
        // Save info
        contactsManager = mgr;
        imageCache = cache;

        // Pull all people out of providers
        int count = contactsManager.providers.length();
        providerPeople = new GVector<GVector<GPerson>>(count);
        int maxPeople = 0;
        for (int ii=0; ii<count; ++ii)
        {
            // Get the list of people for this provider
            GContactsProvider provider = contactsManager.providers.at(ii);
            GVector<GPerson> people = provider.getPeople();
            providerPeople.addElement(people);

            // Keep track of max number of people coming in
            maxPeople += people.length();
        }

        // Create holder for sorted list of people
        mergedPeople = new GVector<GPerson>(maxPeople);

        // Create holder for active people
        peopleByName = new GHashtable<String, GPerson>(maxPeople);
    }

    public void onProcess()
    {
        // Merge people from all providers into the list
        mergePeople();
    }

    public void onComplete()
    {
        // Notify contact's manager of the change
        contactsManager.setPeople(mergedPeople);
    }

    public void onAbort()
    {
    }

    public boolean useHandler()
    {
        return true;
    }

    /**
     * People without a normalized name are kept as they are. Named people merge only when their
     * normalized names match exactly.
     */
    private void mergePeople()
    {
        // Now go through each provider
        int count = providerPeople.length();
        for (int ii=0; ii<count; ++ii)
        {
            // Now go through each person
            GVector<GPerson> people = providerPeople.at(ii);
            int peopleCount = people.size();
            for (int jj=0; jj<peopleCount; ++jj)
            {
                // If this person has an avatar, tell it to cache itself
                GPerson newPerson = people.elementAt(jj);
                GImagePrivate avatar = (GImagePrivate)newPerson.getAvatar();
                if (null != avatar)
                {
                    // Every person's avatar gets the cache, including people later skipped by the
                    // span limit.
                    avatar.attachCache(imageCache);
                }

                // Get this person's normalized name from the result
                String newName = newPerson.getNormalizedName();
                if (null != newName)
                {
                    // See if a person we know about is already there
                    GPerson oldPerson = peopleByName.get(newName);
                    if (null != oldPerson)
                    {
                        // Do not merge into a person whose span is already 16 or more
                        if (oldPerson.getSpan() >= 16)
                        {
                            continue;
                        }
                        // Yes - merge these two persons
                        newPerson = new MergedPerson(oldPerson, newPerson);
                    }

                    // Add to mapping
                    peopleByName.put(newName, newPerson);
                }
                else
                {
                    // No - simply add to the list
                    mergedPeople.addElement(newPerson);
                }
            }
        }

        // Iterate through what is left of our hashmap
        Enumeration<String> valuesEnum = peopleByName.keys();
        // Hashtable order is not fixed, so only the final sort decides the order of the list.
        while (valuesEnum.hasMoreElements())
        {
            // Get the current key
            String key = valuesEnum.nextElement();

            // Get this person
            GPerson person = peopleByName.get(key);

            // Add to our array of people
            mergedPeople.addElement(person);
        }

        // Now sort the list
        mergedPeople.sort(new PersonNameComparator(Platform.getContactsSortOrder()));
    }

    private ContactsManager contactsManager;
    private GImageCache imageCache;
    private GVector<GVector<GPerson>> providerPeople;
    private GVector<GPerson> mergedPeople;
    private GHashtable<String, GPerson> peopleByName;
}
