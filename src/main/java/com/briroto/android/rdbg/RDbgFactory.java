package com.briroto.android.rdbg;

public class RDbgFactory
{
    /**
     * Creates the default implementation of the remote debugger.
     * @return  Default implementation of the remote debugger.
     */
    public static GRemoteDebugger createRemoteDebugger()
    {
        // The only implementation handed out is RemoteDebugSession.
        return new RemoteDebugSession();
    }
}
