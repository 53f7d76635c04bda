/*
 * Maps each follow-me event kind to the integer used in the XML "type" attribute, and back again.
 */
package de.velravik.maptrip.followme;

public enum FollowMeEventType {
    TEXT(1), ICON(2), AUDIO(3);

    private final int intVal;

    FollowMeEventType(int intVal) {
        this.intVal = intVal;
    }

    public int getIntVal() {
        return intVal;
    }

    /**
     * Linear search over all constants; a number with no match, for example 0 or 4, returns null
     * instead of throwing.
     */
    public static FollowMeEventType getByInt(int intVal) {
        FollowMeEventType[] allTypes = FollowMeEventType.values();
        for (FollowMeEventType type : allTypes) {
            if (intVal == type.getIntVal())
                return type;
        }
        return null;
    }
}
