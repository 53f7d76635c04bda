/*
 * Pairs a communication error value with the array of display road signs to show. Both are set at
 * construction and can be replaced by setters.
 */
package com.bosch.mip.data;

public class RoadSignDisplayResponse {
    protected ComError comError;
    protected DisplayRoadSign[] roadSignToDisplay;

    /**
     * There is no no-argument constructor here, unlike the other result types. Either argument may
     * be null, and the array is kept by reference, not copied.
     */
    public RoadSignDisplayResponse(ComError comError, DisplayRoadSign[] roadSignToDisplay) {
        this.comError = comError;
        this.roadSignToDisplay = roadSignToDisplay;
    }

    public ComError getComError() {
        return comError;
    }

    public void setComError(ComError comError) {
        this.comError = comError;
    }

    public DisplayRoadSign[] getRoadSignToDisplay() {
        return roadSignToDisplay;
    }

    public void setRoadSignToDisplay(DisplayRoadSign[] roadSignToDisplay) {
        this.roadSignToDisplay = roadSignToDisplay;
    }

}
