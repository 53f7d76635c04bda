package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/*******************************************************************************
 *
 * Tracks tickets, stores the recently-expired ones, and expires live destination
 * location tickets. Stores collection of expired tickets in a separate file.
 *
 ******************************************************************************/
class TicketHistory implements GCommon
{
	/*
	 **
	 ** Protected 
	 **
	 */

    /**
     * Maximum history lookback, in ms
     **/
    public long maxAgeMs;

    /**
     * Expire time of last localized ticket to expire
     **/
    public long locExpireTs;

    /**
     * Collection of expired tickets in most recent history window
     **/
	public GVector<GTicketPrivate> expiredTickets;

    /**
     * Latest expire time among the loaded expired tickets
     **/
    public long maxExpireTs;


	/*
	 **
	 ** Constructor
	 **
	 */
	
	/**
	 * Initializes TicketHistory
	 */
	public TicketHistory()
	{
		// Initialize vars
		this.dirty = false;
		this.expiredTickets = new GVector<GTicketPrivate>();
		this.locExpireTs = 0;
        this.maxExpireTs = 0;

        // Assign defaults for now
        this.windowStart = 0;
        this.windowEnd = 0;
	}
	
	/**
	 * Start history and load expired tickets
	 */
	public void start(GBrirotoPrivate briroto)
	{
		// Save temps
		_briroto = briroto;
        this.clock = briroto.getCorrectedTime();
		
		// Check for overrides (default lookback is 30 days)
        long historyLookback = briroto.getHistoryLookback();
        // 2592000000 ms is 30 days (30 * 24 * 3600 * 1000); a lookback of -1 means no override was
        // set, so the default applies.
        this.maxAgeMs = (-1 == historyLookback) ? 2592000000L : historyLookback;
		
		// Create index file
		this.store = new CacheIndexFile();
        this.store.start(briroto, null, Helpers.staticString("history_v2"));
		
		// Now load saved tickets
		loadExpiredTickets();
	}

	/**
	 * Shuts down and saves last expired tickets
	 */
	public void shutdown(GVector<GTicket> tickets)
	{
		// Save expired tickets
		saveExpiredTickets(tickets);
		
		// Close file
		store.stop();
		// Both references are cleared after saving, so start must be called again before any
		// further save or load.
		store = null;
        _briroto = null;
	}
	
	public void onTicketsUpdated(boolean restored, GVector<GTicket> tickets)
	{
		// Save our history
		if (!restored)
		{
			// Saving is skipped when the ticket list was restored from storage rather than
			// changed, which avoids rewriting unchanged history.
			saveExpiredTickets(tickets);
		}		
	}

    /**
     * Processes a ticket list to expire destination location invites.
     */
    public void markInvitesExpired(GVector<GTicket> tickets)
    {
        // Localize for speed
        int i, j, ilen, jlen;
        GTicketPrivate tp;

        // Loop through tickets
        jlen = tickets.size();
        for (i = 0; i < jlen; ++i)
        {
            // Get ticket
            tp = (GTicketPrivate)tickets.elementAt(i);
            
            // Break as soon as we reach completed tickets
            if (!tp.isActive())
            {
                // Tickets are expected to be ordered with active ones first, so reaching an
                // inactive ticket ends the scan.
                break;
            }
            
            // Mark any active destination invites as inactive
            GArray<GInvite> invites = tp.getInvites();
            ilen = invites.length();
            for (j = 0; j < ilen; ++j)
            {
                // Get invite
                GInvitePrivate ip = (GInvitePrivate)invites.at(j);
                
                // Check if it's active
                int state = ip.getState();
                // Only invites in state 2 are moved to state 8 and pushed to the server; invites
                // in any other state are left untouched.
                if (2 == state)
                {
                    // Update state to expire
                    ip.setState(8);
                    
                    // Send update to server
                    _briroto.getTicketProtocol().updateInvite(ip);
                }
            }
        }
        
        // No more expired loc tickets
        this.locExpireTs = 0;
        // Marking the history dirty makes the next save write the cleared locExpireTs.
        this.dirty = true;
    }

	/*
	 **
	 ** Private 
	 **
	 */

    /**
     * Reference to the briroto for internal use
     **/
    GBrirotoPrivate _briroto;
	
    /**
     * Helper file to save/load data
     **/
    private CacheIndexFile store;

    /**
     * Corrected clock to time reference
     **/
    private GCorrectedTime clock;
    
    /**
     * Start of history window
     **/
    private long windowStart;
    
    /**
     * End of history window
     **/
    private long windowEnd;

    /**
     * Set once the history has changed and needs to be saved
     **/
    private boolean dirty;
    
    /**
     * Saves expired tickets out to file
     */
    private void saveExpiredTickets(GVector<GTicket> tickets)
    {
        // Only save if we've actually changed stuff
        if (this.dirty)
        {
            // Update window
            updateWindow();
            
            // Make temps
            GPrimitive root = new Primitive(2);
            long maxLocExpireTs = 0;

            // Get primitive
            int i, jlen = tickets.length();
            if (jlen > 0)
            {
                // Create temp
                Primitive expired = new Primitive(1);

                // Loop through tickets
                for (i = 0; i < jlen; i++)
                {
                    // Output ticket values
                    GTicketPrivate tkt = (GTicketPrivate)tickets.elementAt(i);
                    // Tickets that expired within the window go into the expired collection
                    if (isRecentlyExpired(tkt))
                    {
                        GPrimitive encoded = new Primitive(2);
                        tkt.encode(encoded, 0);
                        expired.put(encoded);
                    }
                    
                    // Track the latest expire time of active tickets
                    if (tkt.isActive())
                    {
                        maxLocExpireTs = Math.max(maxLocExpireTs, tkt.getExpireTime());
                    }
                }
                
                // Add to primitive
                root.put(Helpers.staticString("expired"), expired);
            }

            // Output metadata
            root.put(Helpers.staticString("locExpTs"), maxLocExpireTs);
            
            // Save contents
            store.save(root);
        }
    }
    
    /**
     * Load recent expired tickets from file and updates last loc/expire times
     */
    private void loadExpiredTickets()
    {
        // Load primitive
        GPrimitive root = store.load();
        if (root != null)
        {
            // Update window
            updateWindow();

            // Reset vars
            this.locExpireTs = root.getLong(Helpers.staticString("locExpTs"));
            // Clearing before the rebuild keeps a second load from duplicating tickets already
            // held in memory.
            this.expiredTickets.removeAllElements();

            // Get list
            GPrimitive expired = root.get(Helpers.staticString("expired"));
            if (expired != null)
            {
                // Loop through and rebuild list
                int i, jlen = expired.size();
                for (i = 0; i < jlen; i++)
                {
                    GPrimitive it = expired.get(i);
                    GTicketPrivate tkt = new TicketImpl(false);
                    tkt.decode(it);
                    
                    // Keep only tickets that expired within the window
                    if (isRecentlyExpired(tkt))
                    {
                        this.expiredTickets.addElement(tkt);
                        // maxExpireTs only grows here and is not reset with the list, so it can
                        // keep a value from an earlier load.
                        this.maxExpireTs = Math.max(this.maxExpireTs, tkt.getExpireTime());
                    }
                }
            }
        }
    }
    
    /**
     * Updates the start and end of the expired ticket window
     */
    private void updateWindow()
    {
        // Update on current clock time (window ends 4 hours ago)
        long currentTime = this.clock.getTime();
        // With the default 30-day lookback and a clock of T, the window runs from T - 2592000000
        // to T - 14400000.
        this.windowStart = currentTime - this.maxAgeMs;
        // 14400000 ms is 4 hours, so a ticket counts as recently expired only once it has been
        // expired for at least 4 hours and no longer than maxAgeMs.
        this.windowEnd = currentTime - 14400000L;
    }
    
    /**
     * Checks if ticket expired during history window
     */
    private boolean isRecentlyExpired(GTicket tkt)
    {
    	long expireTime = tkt.getExpireTime();
        // Both ends of the window are inclusive, and a ticket that is not completed never counts,
        // whatever its expire time.
        return (tkt.isCompleted() && (this.windowStart <= expireTime) && (expireTime <= this.windowEnd));
    }
    
    /*
    **
    ** Static
    **
    */
    
    /**
     * Cleans all traces of ticket history from persistence layer
     */
    public static void deleteHistory(GDirectory dir, String sid)
    {
        // The file name must match the one opened in start, so the store name used here has to
        // stay the same as the one in start.
        dir.deleteFile(CacheIndexFile.buildFileName(sid, Helpers.staticString("history_v2")));
    }    
}
