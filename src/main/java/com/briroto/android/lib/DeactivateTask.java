package com.briroto.android.lib;

/* package */ class DeactivateTask implements Runnable
{
    /**
     * Construct the task.
     *
     * @param owner Briroto that owns us.
     */
    public DeactivateTask(BrirotoCore owner)
    {
        _owner = owner;
    }

    @Override
    public void run()
    {
        // Does nothing once the owner has stopped; pendingDeactivate is then left as is.
        if (_owner._started)
        {
            // Clears the pending reference before deactivating.
            _owner._pendingDeactivate = null;
            _owner.applyActive(false);
        }
    }

    private BrirotoCore _owner;
}
