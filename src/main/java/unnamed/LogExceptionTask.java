/*
 * Runs ServerCalls.logException on a background thread. logExceptionAsync creates and executes one
 * task per exception report.
 */
package unnamed;

import android.os.AsyncTask;

class LogExceptionTask extends AsyncTask
{


    final String exceptionName;
    final String info;
    final ServerCalls client;

    LogExceptionTask(ServerCalls serverCalls, String exceptionName, String info)
    {
        super();
        client = serverCalls;
        this.exceptionName = exceptionName;
        this.info = info;
    }

    protected Void logExceptionInBackground(Void... params)
    {
        client.logException(exceptionName, info);
        return null;
    }

    /**
     * This is the raw AsyncTask entry point; the cast holds because execute is always given an
     * empty Void array.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
        return logExceptionInBackground((Void[])params);
    }
}
