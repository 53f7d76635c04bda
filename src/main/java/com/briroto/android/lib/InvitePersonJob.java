package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

//main job flow
//1.) iterate contacts to find those that contain addresses that match unmatched invite requests
//2.) get placeholder user
//3.) assign user to invite request
//4.) assign person to invite
class InvitePersonJob extends CacheJob implements GPeopleHolder
{
    //constructor
    public InvitePersonJob(GBrirotoPrivate briroto, GArray<GInvite> invites, GEvent completionEvent)
    {
        _briroto = briroto;
        _invites = invites;
        _completionEvent = completionEvent;
    }

    //GPeopleHolder
    @Override
    public void setPeople(GVector<GPerson> people)
    {
        _people = people;
    }

    //GJob
    @Override
    public boolean useHandler()
    {
        // Returning true makes JobWorker post onComplete to the handler instead of running it on
        // the worker thread.
        return true;
    }

    /**
     * Runs on a worker thread: matches invites to people, then holds the worker for
     * POLL_INTERVAL_MS (10 ms) before completion is scheduled.
     */
    @Override
    public void onProcess()
    {
        matchInvites();

        Concurrent.sleep(POLL_INTERVAL_MS);
    }

    /**
     * Runs on the handler thread. If Briroto has stopped or the job was aborted, it returns
     * without assigning anyone and without sending the completion event.
     */
    @Override
    public void onComplete()
    {
        // Make sure Briroto is still running
        if (!_briroto.isStarted() || _aborted) {
            return;
        }

        // Loop through each invite and assign them the person they were matched to
        int length = _invites.length();
        for (int ii = 0; ii < length; ++ii) {
            // Get the invite
            GInvitePrivate invite = (GInvitePrivate)_invites.at(ii);
            int type = invite.getType();

            // We have to manually create the user placeholder
            if (11 == type) {
                GApplicationsManagerPrivate applicationsManager = (GApplicationsManagerPrivate)_briroto.getApplicationsManager();
                GPerson person = applicationsManager.createApplicationPerson(invite);
                invite.setPerson(person);
            } else if (1 == type) {
                GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
                GUserPrivate brirotoUser = userManager.extractFromCache(invite.getAddress(), true);
                GPerson person = new UserPerson(brirotoUser);
                invite.setPerson(person);
            }
        }

        // Assign the person to each invite request that had a match
        if (null != _matchedInvites) {
            length = _matchedInvites.length();
            for (int ii = 0; ii < length; ++ii) {
                GInvitePrivate invite = (GInvitePrivate)_matchedInvites.at(ii);
                GPerson person = _matchedPeople.at(ii);
                invite.setPerson(person);
            }
        }

        if (_completionEvent != null)
        {
            _completionEvent.send(_briroto);
        }
    }

    //private members
    private void matchInvites()
    {
        //initialize lists
        int length = _invites.length();
        // Rebuilt on every pass, so each pass starts again from the current state of _invites.
        _unmatchedInvites = new GVector<GInvite>(length);
        for (int ii = 0; ii < length; ++ii)
        {
            //find invites that we need to match up
            GInvitePrivate currentInvite = (GInvitePrivate)_invites.at(ii);
            int type = currentInvite.getType();
            // Only type 3 and type 2 invites that have no person yet are matched against contacts.
            if (null == currentInvite.getPerson() && (3 == type || 2 == type))
            {
                _unmatchedInvites.addElement(currentInvite);
            }
        }

        //set up for matching
        length = _unmatchedInvites.size();
        // With nothing to match, the matched lists are left untouched.
        if (0 == length)
            return;
        _matchedInvites = new GVector<GInvite>(length);
        _matchedPeople = new GVector<GPerson>(length);

        //iterate people/contacts to find matches
        int peopleLength = _people.size();
        // An abort stops the scan between people and keeps the matches found so far.
        for (int ii = 0; ii < peopleLength && !_aborted; ++ii)
        {
            // Reset for each person. The inner loop stops at the first matching contact, so one
            // person fills at most one invite.
            GInvite match = null;
            GPerson currentPerson = _people.elementAt(ii);

            //iterate contacts
            GArray<GContact> contacts = currentPerson.getContacts();
            int length2 = contacts.length();
            for (int jj = 0; jj < length2; ++jj)
            {
                GContact currentContact = contacts.at(jj);

                //determine if this contact has a matching request
                int type = currentContact.getType();
                switch(type)
                {
                    // Contact type 1 pairs with invite type 3, and contact type 2 pairs with
                    // invite type 2.
                    case 1:
                        match = findInvite(currentContact, length, 3);
                        break;
                    case 2:
                        match = findInvite(currentContact, length, 2);
                        break;
                    default:
                        match = null;
                        break;
                }
                if (null != match)
                    break;
            }
            if (null != match)
            {
                // Removing the match stops a second person from taking the same invite, so the
                // earliest person in _people wins.
                _unmatchedInvites.removeElement(match);
                _matchedInvites.addElement(match);
                _matchedPeople.addElement(currentPerson);
            }
            // findInvite only scans the first length entries, so the count must shrink with the
            // vector or it would index past the end.
            length = _unmatchedInvites.size();
            if (0 == length)
            {
                return;
            }
        }
    }

    /**
     * Returns the first unmatched invite among the first length entries that has the given type
     * and an address equal to the contact's. Returns null if none does.
     */
    private GInvite findInvite(GContact contact, int length, int type)
    {
        //iterate invites to see if the type and address match
        String contactAddress = contact.getAddress();
        GInvite match = null;
        for (int ii = 0; ii < length; ++ii)
        {
            match = _unmatchedInvites.at(ii);
            if (match.getType() == type &&
                Helpers.safeEquals(contactAddress, match.getAddress()))
            {
                return match;
            }
        }
        return null;
    }

    //members
    public static final long POLL_INTERVAL_MS                           = 10;
    //set via constructor
    private GBrirotoPrivate _briroto;
    private GEvent _completionEvent;
    private GArray<GInvite> _invites;
    //set via GPeopleHolder
    private GVector<GPerson> _people;
    //used to match invites
    private GVector<GInvite> _unmatchedInvites;
    private GVector<GInvite> _matchedInvites;
    private GVector<GPerson> _matchedPeople;
}
