/*
 * Content observer that only flags the provider dirty on every contact change, including
 * self-notified ones; the refresh waits until setActive(true).
 */
package com.briroto.android.hal;

import android.database.ContentObserver;

class ContactsObserver extends ContentObserver {

    public ContactsObserver(AndroidContactsProvider owner) {
        super(null);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        owner.dirty = true;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    private final AndroidContactsProvider owner;
}
