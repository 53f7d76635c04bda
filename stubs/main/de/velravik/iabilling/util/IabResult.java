/*
 * Part of the stand-in for the app store billing client (de.velravik.iabilling.util), which talks
 * to a store service that can't be had here: the result of a billing operation.
 */
package de.velravik.iabilling.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
