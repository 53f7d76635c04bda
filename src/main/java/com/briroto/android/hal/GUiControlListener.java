/*
 * Declares the two terminal outcomes a UI flow reports to its caller.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told whether a UI flow was completed or cancelled.
 */
public interface GUiControlListener extends GCommon
{
    public void onCompleted();
    public void onCancelled();
}
