package com.briroto.android.lib;

/**
 * Completes a sync on the handler with an empty result. It does nothing if briroto has already
 * stopped.
 */
class SyncPostTask implements Runnable
{
	public SyncPostTask(GBrirotoPrivate briroto)
	{
		_briroto = briroto;
	}

	@Override
	public void run()
	{
		if (_briroto.isStarted())
		{
			((GHistoryManagerPrivate)_briroto.getHistoryManager()).syncedWithServer(new TicketStore(), false);
			_briroto.getServerPost().sendEvents();
		}
	}

	private GBrirotoPrivate _briroto;
}
