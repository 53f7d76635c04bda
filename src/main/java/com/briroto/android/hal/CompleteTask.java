/*
 * Carries a finished contact list from the loader thread to the provider's handler, where run
 * passes it to complete.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.GPerson;

class CompleteTask implements Runnable {

    public CompleteTask(AndroidContactsProvider owner, GVector<GPerson> people) {
        this.owner = owner;
        this.people = people;
    }

    @Override
    public void run() {
        owner.complete(people);
    }

    private AndroidContactsProvider owner;
    private GVector<GPerson> people;
}
