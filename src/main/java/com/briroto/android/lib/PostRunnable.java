/*
 * Runnable that calls doPost on its GServerPost; used for immediate and delayed posts.
 */
package com.briroto.android.lib;

class PostRunnable
        implements Runnable
{
    private GServerPost serverPost;

    public PostRunnable(GServerPost serverPost)
    {
        this.serverPost = serverPost;
    }

    @Override
    public void run()
    {
        serverPost.doPost();
    }
}
