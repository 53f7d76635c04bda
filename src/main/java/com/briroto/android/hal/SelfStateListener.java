/*
 * Attaches one wrapped listener to the Briroto instance, the self user and that user's avatar in
 * start(), and detaches them in stop(). eventsOccurred() turns nickname and image changes into
 * notify(1), and ticket changes into notify(2). notify() passes the event to send() only while the
 * self user has an id. start() must run before stop() and before any event, since both stop() and
 * the event handling use _briroto and _selfUser.
 */
package com.briroto.android.hal;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

/**
 * Forwards changes to the Briroto instance, the self user and the self user's avatar to subclasses
 * as send() calls.
 */
class SelfStateListener
        implements GEventListener
{
    public void start(GBriroto briroto)
    {
        GEventListener linkThis;

        _briroto = briroto;
        // stop() obtains the wrapper again with the same call and passes it to each
        // removeListener.
        linkThis = Helpers.wrapThis(this);

        _briroto.addListener(linkThis);

        // The self user is captured once here; later events are tied to this same user object.
        _selfUser = _briroto.getUserManager().getSelf();
        _selfUser.addListener(linkThis);
        _selfUser.getAvatar().addListener(linkThis);

        // Runs after every listener is attached, so a subclass may use _briroto and _selfUser in
        // onStart().
        onStart();
    }

    public void stop()
    {
        // Runs before the listeners are detached and while _briroto is still set.
        onStop();
        GEventListener linkThis = Helpers.wrapThis(this);

        // _selfUser is not cleared after the listeners are removed; only _briroto is set to null.
        _briroto.removeListener(linkThis);
        _selfUser.removeListener(linkThis);
        _selfUser.getAvatar().removeListener(linkThis);

        _briroto = null;
    }

    public void setActive(boolean active)
    {
    }

    //
    // Hooks for subclasses.
    //

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void send(int event) {
    }

    /**
     * Events are dropped while getId() returns null.
     */
    protected void notify(int event)
    {
        if (_selfUser.getId() != null)
        {
            send(event);
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object on)
    {
        switch (type)
        {
            case BrirotoEvents.LISTENER_PLATFORM:
            {
                // Only the first matching bit is handled, because the checks run in if/else order:
                // a code with both the synced and ticket-added bits only triggers the history
                // replay.
                if ((code & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER) != 0)
                {
                    briroto.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
                }
                else if ((code & BrirotoEvents.PLATFORM_TICKET_ADDED) != 0)
                {
                    GTicket ticket = (GTicket)on;
                    if (ticket.isMine() && (ticket.getState() & 0x12) != 0)
                    {
                        notify(2);
                    }
                    // Every added ticket gets the listener, not only the user's own, so that
                    // LISTENER_TICKET events arrive. The listener is removed again when the ticket
                    // is removed.
                    ticket.addListener(Helpers.wrapThis(this));
                }
                else if ((code & BrirotoEvents.PLATFORM_TICKET_REMOVED) != 0)
                {
                    GTicket ticket = (GTicket)on;
                    // A removal sends notify(2) whenever the instance is started, whether or not
                    // the ticket is the user's own.
                    if (briroto.isStarted())
                    {
                        notify(2);
                    }
                    ticket.removeListener(Helpers.wrapThis(this));
                }
                break;
            }
            case BrirotoEvents.LISTENER_USER:
            {
                if ((code & BrirotoEvents.USER_NICKNAME_CHANGED) != 0)
                {
                    notify(1);
                }
                break;
            }
            case BrirotoEvents.LISTENER_TICKET:
            {
                GTicket ticket = (GTicket)on;
                if ((code & BrirotoEvents.TICKET_DURATION_CHANGED) != 0 && ticket.isMine())
                {
                    notify(2);
                }
                // This check runs separately from the one above, so a code with both the duration
                // and transfer bits on an owned ticket sends notify(2) twice.
                if ((code & BrirotoEvents.TICKET_TRANSFERRED) != 0 && ticket.isMine())
                {
                    notify(2);
                }
                break;
            }
            case BrirotoEvents.LISTENER_IMAGE:
            {
                if ((code & BrirotoEvents.IMAGE_CHANGED) != 0)
                {
                    notify(1);
                }
                break;
            }
        }
    }

    /**
     * Set by start(). stop() clears _briroto but leaves _selfUser in place.
     */
    protected GBriroto _briroto;
    protected GUser _selfUser;
}
