package de.velravik.maptrip.statistics;

/**
 * Receives the answer to a ranking server request, on the UI thread.
 */
public interface RankingServerResultListener {

	/**
	 * @param successful true when the server accepted the request
	 * @param errorCode 0 on success, otherwise the server's code (-1001 wrong login, -1004 user
	 *            name taken) or -1000 when the server could not be reached
	 */
	public void finished(boolean successful, int errorCode);
}
