/*
 * Wraps a UI control listener tied to one id, so that the state cached for that id is released
 * when the control ends, whether it completes or is cancelled.
 */
package com.briroto.android.hal;

import com.briroto.android.kit.send.BrirotoHolder;

/**
 * Forwards completion and cancellation to the wrapped listener and then clears everything
 * BrirotoHolder stores for this id.
 */
class ControlListenerWrapper implements GUiControlListener
{
    public ControlListenerWrapper(GUiControlListener listener, String brirotoId)
    {
        _listener = listener;
        _brirotoId = brirotoId;
    }

    @Override
    public void onCompleted()
    {
        try
        {
            if (_listener != null)
            {
                _listener.onCompleted();
            }

            // Cleanup runs after the callback, so the wrapped listener can still see the stored
            // entries. If the listener throws, the catch skips clear and the entries stay.
            clear();
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onCancelled()
    {
        try
        {
            if (_listener != null)
            {
                _listener.onCancelled();
            }

            // Same order and exception behaviour as onCompleted.
            clear();
        }
        catch (Exception ignored)
        {
        }
    }

    private void clear()
    {
        BrirotoHolder.instance().clearBrirotoLite(_brirotoId);
        BrirotoHolder.instance().clearBriroto(_brirotoId);
        BrirotoHolder.instance().clearTicket(_brirotoId);
        BrirotoHolder.instance().clearControlListener(_brirotoId);
    }

    private GUiControlListener _listener;
    private String _brirotoId;
}
