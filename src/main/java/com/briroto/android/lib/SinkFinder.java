/*
 * Finds every event sink, among the objects a platform exposes, whose listener list contains a
 * given listener. collectSinks walks them in a fixed order: the platform itself, its battery,
 * network and location managers, the config, each user with its avatar and tickets, the history
 * tickets, the group manager, then pending and accepted groups with their avatars.
 * addSinkIfListening appends each matching sink to one shared vector.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Collects all event sinks that the given listener is subscribed to.
 */
class SinkFinder
{
    /**
     * The result follows the walk order. Nothing checks across calls, so an object reached twice
     * during the walk is listed twice.
     */
    public static GArray<GEventSink> collectSinks(GBrirotoPrivate briroto,
            GEventListener target)
    {
        GVector<GEventSink> sinks = new GVector<GEventSink>();
        addSinkIfListening(sinks, briroto, target);

        // Add battery manager, if any
        addSinkIfListening(sinks, briroto.getBatteryManager(), target);

        // Add network manager, if any
        addSinkIfListening(sinks, briroto.getNetworkManager(), target);

        // Add location manager, if set
        addSinkIfListening(sinks, briroto.getLocationManager(), target);

        // Add config
        addSinkIfListening(sinks, briroto.getConfig(), target);

        // Add all users
        GArray<GUser> allUsers = briroto.getUserManager().getUsers();
        int count = allUsers.length();
        for (int s_i = 0; s_i < count; ++s_i) {
            GUser curUser = allUsers.at(s_i);
            addSinkIfListening(sinks, curUser, target);

            // Add users avatar
            addSinkIfListening(sinks, curUser.getAvatar(), target);

            // Add user tickets
            GArray<GTicket> userTickets = curUser.getTickets();
            int num_tickets = userTickets.length();
            for (int t_i = 0; t_i < num_tickets; ++t_i) {
                addSinkIfListening(sinks, userTickets.at(t_i), target);
            }
        }

        // Add history tickets
        GArray<GTicket> allTickets = briroto.getHistoryManager().getTickets();
        int num_tickets = allTickets.length();
        for (int j = 0; j < num_tickets; ++j) {
            addSinkIfListening(sinks, allTickets.at(j), target);
        }

        // Add group manager
        addSinkIfListening(sinks, briroto.getGroupManager(), target);

        // Add pending groups and their avatars
        GArray<GGroup> pendingGroups = briroto.getGroupManager().getPendingGroups();
        count = pendingGroups.length();
        for (int j = 0; j < count; ++j) {
            GGroup group = pendingGroups.at(j);
            addSinkIfListening(sinks, group, target);
            addSinkIfListening(sinks, group.getAvatar(), target);
        }

        // Add accepted groups and their avatars
        GArray<GGroup> groups = briroto.getGroupManager().getGroups();
        count = groups.length();
        for (int j = 0; j < count; ++j) {
            GGroup group = groups.at(j);
            addSinkIfListening(sinks, group, target);
            addSinkIfListening(sinks, group.getAvatar(), target);
        }

        return sinks;
    }

    public static void addSinkIfListening(GVector<GEventSink> sinks, GEventSink sink,
            GEventListener target) {
        // Null sinks, such as an absent manager or avatar, are skipped, which lets the walk pass
        // optional objects without checking them first.
        if (sink == null) {
            return;
        }

        // The target's hash is computed once. Comparing it first rejects listeners with a
        // different hash before equals is called, in line with the usual equals/hashCode contract.
        int targetHash = target.hashCode();

        GArray<GEventListener> subscribers = sink.getListeners();
        int count = subscribers.length();
        for (int i = 0; i < count; ++i) {
            GEventListener listener = subscribers.at(i);
            if (listener.hashCode() == targetHash && listener.equals(target)) {
                sinks.addElement(sink);
                // Stops at the first match, so a sink is added at most once per call even if the
                // listener appears in its list more than once.
                break;
            }
        }
    }
}
