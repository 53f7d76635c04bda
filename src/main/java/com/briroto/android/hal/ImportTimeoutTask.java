/*
 * When run, reports an import failure with arguments false and 0 to the session's account
 * listener, if one is set, and then cancels the AuthSession.
 */
package com.briroto.android.hal;

class ImportTimeoutTask implements Runnable
{
    final AuthSession importer;

    ImportTimeoutTask(AuthSession importer)
    {
        this.importer = importer;
    }

    @Override
    public void run()
    {
        // Notify
        if (importer.accountListener != null)
        {
            importer.accountListener.failedToImport(false, 0);
        }

        // And terminate
        importer.cancel();
    }
}
