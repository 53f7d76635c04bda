/*
 * Holds one follow-me entry: a type, a value and optional button text. The int-based setter maps
 * the stored number back to a type.
 */
package de.velravik.maptrip.followme;

public class FollowMeEvent {
    private FollowMeEventType type;
    private String value;
    private String buttonText = null;

    public FollowMeEvent() {
    }

    /**
     * The id goes through FollowMeEventType.getByInt, so an id such as 4, which matches no
     * constant, leaves the type null.
     */
    public FollowMeEvent(int id, String val, String text) {
        setType(id);
        setValue(val);
        setButtonText(text);
    }

    public FollowMeEvent(FollowMeEventType t, String val,
            String text) {
        setType(t);
        setValue(val);
        setButtonText(text);
    }

    public String getValue() {
        return value;
    }

    public FollowMeEventType getType() {
        return type;
    }

    /**
     * An empty string is returned as null, so callers only need a null check to skip empty button
     * text.
     */
    public String getButtonText() {
        if (buttonText != null && buttonText.length() != 0)
            return buttonText;
        else
            return null;
    }

    public void setValue(String val) {
        value = val;
    }

    public void setType(FollowMeEventType t) {
        type = t;
    }

    public void setType(int id) {
        type = FollowMeEventType.getByInt(id);
    }

    public void setButtonText(String text) {
        buttonText = text;
    }
}
