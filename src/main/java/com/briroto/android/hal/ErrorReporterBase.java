/*
 * Subclasses supply handle(). Creating an instance installs it at once as the process-wide default
 * handler and keeps the earlier one, so each uncaught exception yields a Thread line plus the
 * exception text from DebugBase.extractExceptionString.
 */
package com.briroto.android.hal;

/**
 * Catches exceptions that no thread handles, hands their report to handle() and then passes them
 * on to the handler that was installed before.
 */
public abstract class ErrorReporterBase implements Thread.UncaughtExceptionHandler
{
    public ErrorReporterBase()
    {
        // The old handler is read before it is replaced, so a second reporter chains to the first
        // instead of losing it.
        _previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public abstract void handle(String report);

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Any Throwable from building or handling the report is swallowed, so the exception still
        // reaches the previous handler.
        try
        {
            StringBuilder report = new StringBuilder(4096);
            report.append("\nThread:            ");
            report.append(thread.getName());
            DebugBase.extractExceptionString(ex, report);
            handle(report.toString());
        }
        catch (Throwable ignored)
        {
        }

        // Called last, so the report is handed over before an earlier handler that may end the
        // process runs; with no earlier handler, nothing further happens here.
        if (_previous != null)
        {
            _previous.uncaughtException(thread, ex);
        }
    }

    private final Thread.UncaughtExceptionHandler _previous;
}
