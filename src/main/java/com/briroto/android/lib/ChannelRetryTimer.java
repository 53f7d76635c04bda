/*
 * Runnable that logs a notice and asks its persistent channel to perform its retry when run.
 */
package com.briroto.android.lib;

/*package*/ class ChannelRetryTimer implements Runnable
{
    public ChannelRetryTimer(PersistentChannel persistentChannel)
    {
        channel = persistentChannel;        
    }
    
    @Override
    public void run()
    {
        Debug.log(Debug.NOTICE, "PersistedChannel.RetryTimer.run");
        channel.performRetry();
    }
    
    private PersistentChannel channel;
}
