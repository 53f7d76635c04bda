/*
 * Callback that receives the four new bounds of the dispatcher's start-of-work and end-of-work
 * windows.
 */
package de.velravik.maptrip;

import android.text.format.Time;

/**
 * Told when the dispatcher's working time windows (start and end of work) change.
 */
public interface IChangeDispatcherConfig {

	void onChangeDispatcherConfig(Time startWorkBegin, Time startWorkEnd, Time endWorkBegin, Time endWorkEnd);
}
