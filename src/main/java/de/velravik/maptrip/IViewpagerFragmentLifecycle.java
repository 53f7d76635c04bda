/*
 * Callbacks a companion pager page receives for selection, scrolling, the current speed in km/h
 * and mute.
 */
package de.velravik.maptrip;

/**
 * Callbacks of the pages of the companion view pager.
 */
public interface IViewpagerFragmentLifecycle {

	void onSelected();

	void onUnselected();

	void onStartScrolling();

	void onCurrentSpeed(double currentSpeedKmh);

	void onMutePressed();
}
