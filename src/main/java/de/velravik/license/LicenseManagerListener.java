package de.velravik.license;

/**
 * Class to ensure access to license related method calls in the main activity
 *
 */
public interface LicenseManagerListener
{
    /**
     * Needed by LicenseManager to give log response (successful, cached result used). Callback can be performed from background-thread.
     * @param success true if logging request completed (result might still be negative, like "not allowed"), false if request failed (e.g. connection failure)
     * @param restart information whether the application has to be restarted in order to clear/use the new (cached) value of the log call
     */
	public void loggingResponse(boolean success, boolean restart);

    /**
     * Needed by LicenseManager to give query response (successful, cached result used). Callback can be performed from background-thread.
     * @param success true if query request completed (result might still be negative, like "not allowed"), false if request failed (e.g. connection failure)
     * @param restart information whether the application has to be restarted in order to clear/use the new (cached) value of the query call
     */
	public void queryResponse(boolean success, boolean restart);
}
