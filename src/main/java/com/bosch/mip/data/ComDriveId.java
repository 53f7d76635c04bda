/*
 * Pairs a drive ID string with the ComError status returned alongside it by
 * BoschMipWrapper.getDriveId. Both fields stay null after the no-arg constructor.
 */
package com.bosch.mip.data;

/**
 * Class is used to send information about drive ID
 *
 */
public class ComDriveId {
    private String   driveId;
    private ComError comError;

    public ComDriveId() {}

    public ComDriveId(String driveId, ComError comError) {
        this.driveId = driveId;
        this.comError = comError;
    }

    public ComError getComError() {
        return comError;
    }

    public void setComError(ComError comError) {
        this.comError = comError;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }
}
