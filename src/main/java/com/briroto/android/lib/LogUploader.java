/*
 * A Runnable that uploads logs on whichever thread runs it.
 */
package com.briroto.android.lib;

/*package*/ class LogUploader implements Runnable
{
    public void run()
    {
        Debug.uploadLogsOnCurrentThread();
    }
}
