/*
 * Runnable holding one GBrirotoPrivate; running it fetches the avatar uploader on whichever thread
 * executes the task.
 */
package com.briroto.android.lib;

class AvatarStartTask implements Runnable
{
    public AvatarStartTask(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void run()
    {
        // Trigger creation of the avatar uploader.
        _briroto.getAvatarUploader();
    }

    private GBrirotoPrivate _briroto;

}
