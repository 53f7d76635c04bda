package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocationProfile;

/**
 * Location profile. Contains all information required to configure
 * and manage location providers.
 */
class LocationProfileImpl implements GLocationProfile
{
    /**
     * Location profile index.
     */
    private int profileIndex;

    /**
     * Location profile mode.
     */
    private int mode;

    /**
     * Location profile source.
     */
    private int source;

    /**
     * Distance filter (in meters).
     */
    private double distance;

    /**
     * Accuracy filter (in meters).
     */
    private double accuracy;

    /**
     * Location update frequency.
     */
    private int frequency;

    /**
     * Minimum activity detection frequency.
     */
    private int activity;

    /**
     * Profile priority.
     */
    private int priority;

    /**
     * True if auto-pause is enabled.
     */
    private boolean autoPauseEnabled;

    /**
     * Public constructor.
     */
    public LocationProfileImpl()
    {
        // Initialize information fields.
        profileIndex = -1;
        mode = 0;
        // The source defaults to 3 while all other numeric settings default to zero.
        source = 3;
        distance = 0.0;
        accuracy = 0.0;
        frequency = 0;
        activity = 0;
        priority = 0;
        autoPauseEnabled = false;
    }

    //
    // GLocationProfile interface
    //
    @Override
    public int getProfile()
    {
        return profileIndex;
    }

    @Override
    public int getMode()
    {
        return mode;
    }

    @Override
    public int getSource()
    {
        return source;
    }

    @Override
    public double getDistance()
    {
        return distance;
    }

    @Override
    public double getAccuracy()
    {
        return accuracy;
    }

    @Override
    public int getFrequency()
    {
        return frequency;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public int getActivity()
    {
        return activity;
    }

    @Override
    public boolean isAutoPauseEnabled()
    {
        return autoPauseEnabled;
    }

    /**
     * Sets profile index.
     * @param index  Profile index.
     */
    public void setProfile(int index)
    {
        profileIndex = index;
    }

    /**
     * Sets the location mode to be used.
     * @param mode  The location mode to be used.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Sets the location source to be used.
     * @param source  The location source to be used.
     */
    public void setSource(int source)
    {
        this.source = source;
    }

    /**
     * Sets the preferred distance filter.
     * @param distance  Preferred distance filter.
     */
    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    /**
     * Sets the accuracy filter.
     * @param accuracy  Accuracy filter.
     */
    public void setAccuracy(double accuracy)
    {
        this.accuracy = accuracy;
    }

    /**
     * Sets the preferred frequency.
     * @param frequency  Preferred frequency.
     */
    public void setFrequency(int frequency)
    {
        this.frequency = frequency;
    }

    /**
     * Sets the location priority.
     * @param priority  Location priority.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * Sets the minimum activity detection frequency.
     * @param activity  Activity detection frequency.
     */
    public void setActivity(int activity)
    {
        this.activity = activity;
    }

    /**
     * Sets auto-pause enable state.
     * @param enabled  True if auto-pause is enabled.
     */
    public void setAutoPauseEnabled(boolean enabled)
    {
        autoPauseEnabled = enabled;
    }

    //
    // GObject interface
    //
    @Override
    public boolean isEqual(GCommon other)
    {
        // Check fields for equality. Profile index and priority
        // are not compared.
        LocationProfileImpl profile = (LocationProfileImpl)other;
        return ((profile.mode == mode) &&
                (profile.source == source) &&
                (profile.distance == distance) &&
                (profile.accuracy == accuracy) &&
                (profile.frequency == frequency) &&
                (profile.activity == activity) &&
                (profile.autoPauseEnabled == autoPauseEnabled));
    }
    
    /**
     * Maps viewing state names to 3, 2, 1 and 0; any other string gives -1. A null argument
     * throws.
     */
    public static int parseViewingState(String stateStr)
    {
        // Parse state.
        int state;
        if (stateStr.equals("viewing")) {
            state = 3;
        } else if (stateStr.equals("not_viewing")) {
            state = 2;
        } else if (stateStr.equals("foreground")) {
            state = 1;
        } else if (stateStr.equals("background")) {
            state = 0;
        } else {
            state = -1;
        }
        return state;
    }
}
