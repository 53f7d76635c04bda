/*
 * Loads the device's contacts on a background thread and hands the result to a listener. start
 * stores the listener and handler, prepares ContactsSchema and calls refresh. refresh either
 * completes at once with an empty list when READ_CONTACTS is not granted, or submits a
 * ContactsLoader to the shared thread pool. The loader posts a CompleteTask through the handler,
 * and that task calls complete, which swaps in the new list and frees the loader slot. While the
 * provider is inactive, a ContactsObserver marks it dirty, and the next setActive(true) turns that
 * flag into a single refresh.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GPerson;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

class AndroidContactsProvider implements GContactsProvider {

    /**
     * Handler that ContactsLoader posts its CompleteTask to, so complete and the listener callback
     * run on the handler's thread rather than the pool thread.
     */
    GHandler _handler;
    protected Context context;
    /**
     * Set by ContactsObserver on any contact change and read only in setActive(true).
     */
    boolean dirty = false;

    public AndroidContactsProvider(Context context) {
        this.context = context;
        this.people = new GVector<GPerson>();
    }

    @Override
    public void start(GContactsListener listener, GHandler handler) {
        this.listener = listener;
        this._handler = handler;

        ContactsSchema.initContacts();
        refresh();
    }

    @Override
    public void stop() {
        // Cancel our loader
        if (null != loader) {
            try {
                // cancel(true) interrupts the loader thread, and the loader checks for that
                // between queries and merge steps. A cancelled loader still posts its partial
                // list, and complete then finds the listener cleared below.
                future.cancel(true);
            } catch (Throwable ignored) {
            }
            future = null;
            loader = null;
        }
        listener = null;
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            // Changes are tracked only while inactive, and reactivation refreshes once if any
            // change arrived in the meantime.
            unregisterObserver();
            if (dirty) {
                dirty = false;
                refresh();
            }
        } else {
            registerObserver();
        }
    }

    @Override
    public void refresh() {
        // Already loading? Bail!
        if (null == loader) {
            // We have to have the runtime permission to proceed.
            if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                // complete runs synchronously here, so the listener is called before refresh
                // returns.
                complete(new GVector<GPerson>());
            } else {
                loader = new ContactsLoader(this);
                future = BrirotoThreadPool.instance().submit(loader);
            }
        }
    }

    public void registerObserver() {
        if (null == observer) {
            // With no URI, no observer is registered and dirty can never become true.
            final Uri CONTENT_URI = Reflection$_Contacts.CONTENT_URI();
            if (null != CONTENT_URI) {
                observer = new ContactsObserver(this);
                // Passing true also reports changes to URIs below CONTENT_URI.
                context.getContentResolver().registerContentObserver(CONTENT_URI, true, observer);
            }
        }
    }

    public void unregisterObserver() {
        if (null != observer) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    public GVector<GPerson> getPeople() {
        return people;
    }

    @Override
    public GDrawable loadAvatar(long id) {
        // We have to have the runtime permission to proceed.
        if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            return null;
        }

        AvatarDrawable drawable = null;

        final Uri CONTENT_URI = Reflection$_Contacts.CONTENT_URI();
        if (null != CONTENT_URI) {
            // Appends the contact id as the last path segment; for example, id 42 adds the segment
            // 42.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
            InputStream in = Reflection$_Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, false);
            if (null != in) {
                // decodeStream gives null for data it cannot decode, and in that case the method
                // returns null.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                try {
                    in.close();
                } catch (IOException e) {
                    Debug.ex(e, false);
                }

                if (null != bitmap) {
                    drawable = new AvatarDrawable(bitmap);
                }
            }
        }

        return drawable;
    }

    /**
     * Replaces the list reference instead of changing the old list, and clearing loader lets the
     * next refresh start a new load.
     */
    protected void complete(GVector<GPerson> people) {
        this.people = people;
        loader = null;
        if (null != listener) {
            listener.contactsProviderUpdateComplete(this);
        }
    }

    private GContactsListener listener;
    private GVector<GPerson> people;
    private ContactsLoader loader;
    private Future future;
    private ContactsObserver observer = null;
}
