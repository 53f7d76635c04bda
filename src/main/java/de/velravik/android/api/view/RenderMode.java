package de.velravik.android.api.view;

/**
 * Defines when the thread renders a frame
 * 
 */
enum RenderMode {
    /**
     * Render a frame only when requested.
     */
    RENDERMODE_WHEN_DIRTY(0),

    /**
     * Render frames continuously.
     */
    RENDERMODE_CONTINUOUSLY(1);

    private final int intVal;

    RenderMode(int intVal) {
        this.intVal = intVal;
    }

    public int getIntVal() {
        return intVal;
    }

    /**
     * Returns null for a value that matches no mode.
     */
    public static RenderMode getByInt(int intVal) {
        for (RenderMode mode : RenderMode.values()) {
            if (intVal == mode.getIntVal()) {
                return mode;
            }
        }
        return null;
    }
};
