/*
 * Sends and receives account-change notices between packages signed in to the same account, so
 * each can resync its notifications. onStart caches the context from the superclass's _briroto and
 * registers an AccountChangeReceiver; onStop unregisters it and clears the cached fields. send
 * stamps each broadcast with flags, an account hash and the sending package; handleBroadcast uses
 * those extras to filter before syncing.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briroto.android.lib.GBrirotoPrivate;

class AccountChangeBroadcaster extends SelfStateListener
{
    /**
     * The receiver filter and every sent intent use this one action, so all participating packages
     * must agree on it.
     */
    public static final String ACTION_CHANGED = "com.briroto.android.hal.acc.CHANGED";

    public static final String INTENT_EXTRA_FLAGS = "flags";
    public static final String EXTRA_ACCOUNT      = "account";
    public static final String EXTRA_PACKAGE      = "package";

    private GBrirotoPrivate m_briroto;
    private Context m_context;
    private AccountChangeReceiver m_receiver;

    public AccountChangeBroadcaster()
    {
    }

    @Override
    public void onStart()
    {
        // send and handleBroadcast use the fields set here, so onStart must run first; before it,
        // both fail on the null context inside their catch blocks and do nothing.
        m_briroto = (GBrirotoPrivate)_briroto;
        m_context = m_briroto.getContextHolder().getContext();
        m_receiver = new AccountChangeReceiver(this);
        m_context.registerReceiver(m_receiver, new IntentFilter(ACTION_CHANGED));
    }

    @Override
    public void onStop()
    {
        m_context.unregisterReceiver(m_receiver);
        m_receiver = null;
        m_context = null;
        m_briroto = null;
    }

    final void handleBroadcast(Intent intent)
    {
        try
        {
            // Only handle while active
            if (null != _briroto)
            {
                // Ignore our own broadcasts
                String packageName = intent.getStringExtra(EXTRA_PACKAGE);
                // send stamps the sender's package, so this makes each instance ignore its own
                // broadcasts; an intent without the extra yields null, which never equals the
                // package name, so it is processed.
                if (!(m_context.getPackageName().equals(packageName)))
                {
                    // See if this is for our account
                    String accountHash = intent.getStringExtra(EXTRA_ACCOUNT);
                    if (getAccountHash().equals(accountHash))
                    {
                        // We now need to sync up the notifications
                        int flags = intent.getIntExtra(INTENT_EXTRA_FLAGS, 0);
                        // A missing flags extra reads as 0 and triggers no sync.
                        if (0 != flags)
                        {
                            m_briroto.getNotificationCenter().sync(flags);
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Any failure, such as a null context before onStart, is swallowed, so a failed send is
     * silent.
     */
    @Override
    public void send(int flags)
    {
        try
        {
            Intent intent = new Intent(ACTION_CHANGED);
            intent.putExtra(INTENT_EXTRA_FLAGS, flags);
            intent.putExtra(EXTRA_ACCOUNT, getAccountHash());
            intent.putExtra(EXTRA_PACKAGE, m_context.getPackageName());
            m_context.sendBroadcast(intent);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Hashes the UTF-8 string userId@baseUrl with SHA-1 and returns it in Base64, so user u1 on
     * base URL b hashes u1@b; the same user on another server gets a different hash.
     */
    private String getAccountHash()
        throws Exception
    {
        String userId = _selfUser.getId();
        String baseUrl = m_briroto.getBaseUrl();
        String userIdAndBaseUrl = userId + "@" + baseUrl;
        byte[] inputBytes = userIdAndBaseUrl.getBytes("UTF-8");
        return RequestEncoder.sha1Base64(inputBytes);
    }
}
