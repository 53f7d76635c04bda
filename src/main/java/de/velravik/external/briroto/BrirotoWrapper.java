/*
 * Keeps a single GBriroto for the process, created lazily from string resources and started on
 * demand. stop keeps the object so start can restart it; clear drops it so the next start builds a
 * new one. Ticket lookup and sending return null while no platform exists, so start must run
 * first.
 */
package de.velravik.external.briroto;

import android.content.Context;
import android.util.Log;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;

import de.velravik.maptripapplib.R;

/**
 * Creates and holds the location-sharing platform (GBriroto) and sends its tickets. Server host and
 * API key come from the settings server_briroto and briroto_api_key.
 */
public class BrirotoWrapper {

    private static final String TAG = "BrirotoWrapper";
    /** Invite type of a shareable link. */
    private static final int INVITE_TYPE_LINK = 6;

    private static BrirotoWrapper mInstance = null;

    private GBriroto mBriroto = null;

    public static BrirotoWrapper instance() {
        if (mInstance == null) {
            mInstance = new BrirotoWrapper();
        }
        return mInstance;
    }

    /**
     * Creates the platform once and starts it.
     */
    public void start(Context context) {
        // The application context is used rather than the one passed in, whatever kind of context
        // start receives.
        if (mBriroto == null) {
            // the factory takes the server host in the parameter its javadoc calls apiKey
            mBriroto = BrirotoFactory.createBriroto(context.getApplicationContext(),
                    context.getString(R.string.server_briroto), context.getString(R.string.briroto_api_key));
        }
        // Repeated start calls only start a platform that is not already running.
        if (!mBriroto.isStarted()) {
            Log.i(TAG, "start");
            mBriroto.start();
        }
    }

    public void stop() {
        if (mBriroto != null) {
            mBriroto.stop();
        }
    }

    /**
     * Forgets the stopped platform; the next start creates it again.
     */
    public void clear() {
        mBriroto = null;
    }

    public void setActive(boolean active) {
        if (mBriroto != null) {
            mBriroto.setActive(active);
        }
    }

    public GBriroto getBriroto() {
        return mBriroto;
    }

    /**
     * The first active ticket of the history, or null.
     */
    public GTicket getActiveTicket() {
        if (mBriroto == null) {
            return null;
        }
        // Scans the history in the order the history manager returns it and stops at the first
        // active ticket.
        for (GTicket ticket : mBriroto.getHistoryManager().getTickets()) {
            if (ticket.isActive()) {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Sends a ticket of the given duration to the destination with a link invite; null if it can't
     * be sent.
     */
    public GTicket createBriroto(int durationMs, String subject, double lat, double lon, String destinationName) {
        if (mBriroto == null) {
            return null;
        }
        // durationMs is passed on as given; the place carries the coordinates and the display
        // name.
        GTicket ticket = BrirotoFactory.createTicket(durationMs, subject, BrirotoFactory.createPlace(lat, lon, destinationName));
        ticket.addInvite(BrirotoFactory.createInvite(INVITE_TYPE_LINK, null, null));
        // A false from sendTicket also yields null, so callers can't tell a refused send from a
        // missing platform.
        return mBriroto.sendTicket(ticket) ? ticket : null;
    }
}
