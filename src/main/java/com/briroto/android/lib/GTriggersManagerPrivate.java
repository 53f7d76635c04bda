/*
 * Internal trigger manager that adds a start and stop lifecycle to the public manager and receives
 * proximity callbacks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTriggersManager;
import com.briroto.android.core.GProximityListener;

public interface GTriggersManagerPrivate extends GTriggersManager, GProximityListener
{

    void start(GBrirotoPrivate brirotoPrivate);

    /**
     * Stops this Object.
     */
    void stop();


}
