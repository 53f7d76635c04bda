/*
 * Runnable that asks the given GServerPost to remove one queued endpoint when run; cancelEndpoint
 * posts it with a delay.
 */
package com.briroto.android.lib;

class EndpointRemover
    implements Runnable
{
    private GServerPost serverPost;
    private GApiEndpoint endpoint;

    public EndpointRemover(GServerPost serverPost, GApiEndpoint endpoint)
    {
        this.serverPost = serverPost;
        this.endpoint = endpoint;
    }

    @Override
    public void run()
    {
        serverPost.removeEndpoint(endpoint);
    }
}
