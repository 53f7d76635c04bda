/*
 * Exposes API name strings through static methods instead of constant fields, and every value is
 * produced by passing its literal through Helpers.staticString on each call. The
 * LINKED_ACCOUNT_TYPE values and the LINKED_ACCOUNT_PROPERTY name match the type and key
 * parameters of GLinkedAccountsManager.getAccountProperty. The TICKET_VISIBILITY values name the
 * keys and values of a ticket's visibility.
 */
package com.briroto.android.api;

import com.briroto.android.hal.Helpers;

/**
 * Names used by the API: linked account types and properties, and the keys and values of a
 * ticket's visibility. GC is its short name.
 */
public abstract class BrirotoConstants
{
    public static String LINKED_ACCOUNT_TYPE_FACEBOOK()
    {
        return Helpers.staticString("facebook");
    }

    public static String LINKED_ACCOUNT_TYPE_TWITTER()
    {
        return Helpers.staticString("twitter");
    }

    public static String LINKED_ACCOUNT_TYPE_GOOGLE()
    {
        return Helpers.staticString("google");
    }

    public static String LINKED_ACCOUNT_TYPE_EVERNOTE()
    {
        return Helpers.staticString("evernote");
    }

    public static String LINKED_ACCOUNT_TYPE_PAIRING()
    {
        return Helpers.staticString("pairing");
    }

    /**
     * Bool property of a linked account type: invites of that type are sent by the client.
     */
    public static String LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND()
    {
        return Helpers.staticString("invite_client_send");
    }

    /**
     * The two visibility keys; the LOCATION_VISIBLE and LOCATION_HIDDEN methods below give the two
     * values named for the location key.
     */
    public static String TICKET_VISIBILITY_KEY_LOCATION()
    {
        return Helpers.staticString("location");
    }

    public static String TICKET_VISIBILITY_KEY_CONTEXT()
    {
        return Helpers.staticString("context");
    }

    public static String TICKET_VISIBILITY_LOCATION_VISIBLE()
    {
        return Helpers.staticString("visible");
    }

    public static String TICKET_VISIBILITY_LOCATION_HIDDEN()
    {
        return Helpers.staticString("hidden");
    }
}
