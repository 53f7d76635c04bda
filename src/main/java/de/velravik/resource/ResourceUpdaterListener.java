/*
 * Callback that ResourceUpdater invokes once its background asset work has ended.
 */
package de.velravik.resource;

public interface ResourceUpdaterListener
{
	void finished();
}
