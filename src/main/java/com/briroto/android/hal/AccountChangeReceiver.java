/*
 * Forwards every received intent unchanged to the owner's handleBroadcast, which does all
 * filtering; the owner picks the intent filter when it registers this receiver.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AccountChangeReceiver extends BroadcastReceiver
{
    final AccountChangeBroadcaster owner;

    AccountChangeReceiver(AccountChangeBroadcaster owner)
    {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        owner.handleBroadcast(intent);
    }
}
