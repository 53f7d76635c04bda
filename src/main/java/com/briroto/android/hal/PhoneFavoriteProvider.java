/*
 * Keeps the latest starred-contact list and refreshes it on request: refresh submits a
 * FavoriteLoadTask to the shared pool, and complete stores the result and tells the listener.
 * start only records the listener and handler, so nothing loads until refresh is called. _future
 * doubles as the running flag: refresh skips while it is set, and complete and stop clear it.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPhoneFavorite;
import com.briroto.android.lib.LibFactory;

import java.util.concurrent.Future;

/**
 * Loads the phone numbers of starred contacts on a pool thread and reports them on the handler.
 */
class PhoneFavoriteProvider implements GPhoneFavoriteProvider
{
    public PhoneFavoriteProvider(Context context)
    {
        _context = context;
    }

    @Override
    public void start(GPhoneFavoriteListener listener, GHandler handler)
    {
        _listener = listener;
        _handler = handler;
    }

    @Override
    public void stop()
    {
        if (_future != null)
        {
            // Passing true interrupts the pool thread if the load is already running.
            _future.cancel(true);
            _future = null;
        }
        // With the listener cleared, a load that still finishes updates the list but notifies no
        // one.
        _listener = null;
        _handler = null;
    }

    /**
     * Starts a load unless one is running; force starts one anyway.
     */
    @Override
    public void refresh(boolean force)
    {
        if ((_future == null) || force)
        {
            // When force is set while a load is running, the earlier future is only replaced, not
            // cancelled.
            _future = BrirotoThreadPool.instance().submit(new FavoriteLoadTask(this, _context));
        }
    }

    @Override
    public GArray<GPhoneFavorite> getPhoneFavorites()
    {
        // Returns the same vector object until the next complete replaces it; before any load it
        // is empty.
        return _favorites;
    }

    /**
     * Runs on the handler once FavoriteLoadTask has loaded the favorites.
     */
    public void complete(GVector<GPhoneFavorite> favorites)
    {
        _favorites = favorites;
        _future = null;
        if (_listener != null)
        {
            _listener.phoneFavoritesReady(this);
        }
    }

    /**
     * The numbers of starred contacts as SMS favorites (invite type 3); empty without the
     * contacts permission.
     */
    static GVector<GPhoneFavorite> loadFavorites(Context context)
    {
        GVector<GPhoneFavorite> favorites = new GVector<GPhoneFavorite>();
        if (!PermissionHelper.hasPermission(context, android.Manifest.permission.READ_CONTACTS))
        {
            return favorites;
        }
        // Each phone row of a starred contact is one result, so a contact with two numbers gives
        // two favorites.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.STARRED + " = ?", new String[] { "1" }, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    // Columns 0 and 1 follow the projection order: display name, then number.
                    favorites.addElement(LibFactory.createPhoneFavorite(cursor.getString(0), cursor.getString(1), 3));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return favorites;
    }

    GHandler _handler;
    private final Context _context;
    private GPhoneFavoriteListener _listener;
    private GVector<GPhoneFavorite> _favorites = new GVector<GPhoneFavorite>();
    private Future<?> _future;
}
