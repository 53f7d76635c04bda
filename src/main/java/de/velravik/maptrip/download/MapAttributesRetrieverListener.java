package de.velravik.maptrip.download;

/**
 * A listener interface that gives feedback about
 * a single map retrieval task
 */
public interface MapAttributesRetrieverListener {
	/**
	 * Finished map retrieving task
	 * @param c Object that received the attributes from the server
	 */
    public void finished(MapAttributesRetriever c);
    
    /**
     * An error occurred during trying to retrieve map information
     */
    public void downloadErrorOccured();
}
