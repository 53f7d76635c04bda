/*
 * Callbacks reporting a download's start, progress, finish with file name, and errors.
 */
package de.velravik.http;

public interface DownloadListener
{
	public void	downloadStarted();
	public void	downloadProgress(long currentProgress, long totalSize);
	public void	downloadFinished(String fileName, Object anySimpleObject);
	public void	downloadError(int errorCode, Object anySimpleObject);
}
