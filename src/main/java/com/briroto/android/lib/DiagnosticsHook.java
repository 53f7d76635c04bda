/*
 * Routes crash reports from the error-reporting base into the debug log, the error reporter and,
 * when one is registered, a diagnostics manager crash event. init creates the single instance only
 * when signal handlers are enabled, and until then setDiagnosticsManager and
 * clearDiagnosticsManager do nothing. Both setters change the manager slot while holding the
 * shared mutex. handle reads whatever manager is set at the moment it runs.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.ErrorReporterBase;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/* package */ class DiagnosticsHook extends ErrorReporterBase
{
    /**
     * Stays null unless init ran with signal handlers enabled, and every static entry point checks
     * it first.
     */
    private static DiagnosticsHook instance;
    private static GMutex lock = HalFactory.createMutex();

    public static void init()
    {
        if (null == instance && Debug.areSignalHandlersEnabled()) {
            instance = new DiagnosticsHook();
        }
    }

    public static void setDiagnosticsManager(GDiagnosticsManager diagnosticsManager)
    {
        if (null != instance) {
            lock.block();
            try {
                // The first registration wins, so a second manager is ignored until the current
                // one is cleared.
                if (null == instance.diagnosticsManager) {
                    instance.diagnosticsManager = diagnosticsManager;
                }
            } catch (Exception ex) {
                Debug.ex(ex, false);
            }
            lock.unblock();
        }
    }

    public static void clearDiagnosticsManager(GDiagnosticsManager diagnosticsManager)
    {
        if (null != instance) {
            lock.block();
            try {
                // The slot is cleared only when the caller passes the very object that is
                // registered (reference equality), so a caller that does not hold the slot leaves
                // it unchanged.
                if (instance.diagnosticsManager == diagnosticsManager) {
                    instance.diagnosticsManager = null;
                }
            } catch (Exception ex) {
                Debug.ex(ex, false);
            }
            lock.unblock();
        }
    }


    private GDiagnosticsManager diagnosticsManager;
    private boolean reporting;

    public DiagnosticsHook()
    {
        reporting = false;
    }

    @Override
    public void handle(String report)
    {
        // A call made while a report is already in progress returns without doing anything, so a
        // failure raised during reporting cannot re-enter this path endlessly.
        if (!reporting) {
            reporting = true;

            try {
                // Log the report
                Debug.ex(report, false);

                // Report it as an error
                Debug.reportError(report, Helpers.staticString("err"), true);

                if (diagnosticsManager != null) {
                    // Log a crash event
                    diagnosticsManager.logEvent(Helpers.staticString("crash"));
                }
            } catch (Exception ex) {
                Debug.ex(ex, true);
            }

            reporting = false;
        }
    }
}
