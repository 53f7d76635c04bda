package unnamed;

import android.os.AsyncTask;

/**
 * Fire-and-forget task that reports an exception through ServerCalls.logException on a background
 * thread.
 */
class LogExceptionTask extends AsyncTask
{


    final String exceptionName;
    final String info;
    final ServerCalls client;

    LogExceptionTask(ServerCalls serverCalls, String s, String s1)
    {
        super();
        client = serverCalls;
        exceptionName = s;
        info = s1;
    }

    protected Void logExceptionInBackground(Void... avoid)
    {
        client.logException(exceptionName, info);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] aobj)
    {
        // The raw AsyncTask passes Object[]. The cast works because the execute call passes a
        // Void[].
        return logExceptionInBackground((Void[])aobj);
    }
}
