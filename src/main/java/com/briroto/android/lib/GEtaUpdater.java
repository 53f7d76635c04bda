package com.briroto.android.lib;

/**
 * Keeps the ETA of the tickets heading to one destination up to date from the directions service.
 */
interface GEtaUpdater extends TicketManager
{
}
