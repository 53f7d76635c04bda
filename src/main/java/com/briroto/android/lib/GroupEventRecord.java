/*
 * Concrete event type the list parser creates for each event object; it adds nothing to
 * GroupEvent.
 */
package com.briroto.android.lib;

public class GroupEventRecord extends GroupEvent {
}
