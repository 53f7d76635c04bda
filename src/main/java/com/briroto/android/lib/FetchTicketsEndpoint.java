/*
 * Builds the request for the signed-in user's ticket list, lets the request queue compare it with
 * other pending fetches, and passes a successful parsed result to the history manager. The
 * constructor takes a snapshot of the history-restored and sibling-ticket flags from the
 * GBrirotoPrivate, so url reflects the state at construction time, not at send time. The
 * TicketsResponseHandler fills _response while the reply is parsed. process then reads its status
 * and TicketStore. cancel installs a fresh handler, so a retried request parses into an empty
 * store.
 */
package com.briroto.android.lib;

class FetchTicketsEndpoint extends ApiEndpointBase
{
    /**
     * Constructor.
     */
    public FetchTicketsEndpoint(GBrirotoPrivate briroto, boolean invites, long minEndTime)
    {
        _briroto = briroto;
        _invites = invites;
        _minEndTime = minEndTime;
        // Captured once here, because url reads this field instead of asking _briroto again.
        _historyRestored = _briroto.isHistoryRestored();
        _siblingsAllowed = _briroto.areSiblingTicketsAllowed();
        _response = new TicketsResponseHandler();
        _responseHandler = _response;
    }

    public int shouldAdd(GApiEndpoint endpoint)
    {
        // The result is 4 only for another FetchTicketsEndpoint with the same invites flag and the
        // same minimum end time. Every other endpoint, including a fetch that differs in either
        // value, gets 0.
        int result = 0;
        if (endpoint instanceof FetchTicketsEndpoint)
        {
            FetchTicketsEndpoint fetch = (FetchTicketsEndpoint)endpoint;
            boolean sameInvites = (_invites == fetch._invites);
            boolean sameMinEndTime = (_minEndTime == fetch._minEndTime);
            if (sameInvites && sameMinEndTime)
            {
                result = 4;
            }
        }
        return result;
    }

    public boolean url(StringBuilder url)
    {
        // Tracks whether '?' has been written, so each later parameter gets '&'. Example: invites
        // true, history not restored, siblings off and _minEndTime 0 give
        // "users/self/tickets?invites=true&properties=true&state=active" and return true.
        boolean usedParam = false;
        url.append("users/self/tickets");
        if (_invites)
        {
            url.append("?invites=true&properties=true");
            usedParam = true;
        }
        if (!_historyRestored)
        {
            url.append(usedParam ? '&' : '?');
            url.append("state=active");
            usedParam = true;
        }
        if (_siblingsAllowed)
        {
            url.append(usedParam ? '&' : '?');
            url.append("siblings=true");
            usedParam = true;
        }
        // Only positive times are sent. A time of 0 or less leaves the parameter out.
        if (_minEndTime > 0)
        {
            url.append(usedParam ? '&' : '?');
            url.append("min_end_time=");
            url.append(_minEndTime);
            usedParam = true;
        }
        // Tells the caller whether any query parameter was appended. With all flags off and a time
        // of 0, the bare path is returned with false.
        return usedParam;
    }

    public boolean process()
    {
        // _status is filled from the reply's "result" key by TicketsResponseHandler.primitive. Any
        // other value makes process return false and leaves the history untouched.
        if (_response._status.equals("ok"))
        {
            // The store is stamped with the requested minimum end time before the history manager
            // syncs it, together with the invites flag.
            _response.result.timestamp = _minEndTime;

            GHistoryManagerPrivate historyMgr = (GHistoryManagerPrivate)_briroto.getHistoryManager();
            historyMgr.syncedWithServer(_response.result, _invites);

            return true;
        }

        return false;
    }

    public void cancel()
    {
        // The old handler may hold a partly parsed store. Replacing both references keeps the base
        // class's _responseHandler and _response pointing at the same fresh object.
        _response = new TicketsResponseHandler();
        _responseHandler = _response;
    }

    private GBrirotoPrivate _briroto;

    private TicketsResponseHandler _response;

    private boolean _invites;

    private boolean _historyRestored;

    private boolean _siblingsAllowed;

    private long _minEndTime;
}
