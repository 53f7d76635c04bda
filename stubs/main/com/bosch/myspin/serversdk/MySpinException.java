/*
 * Stand-in for the car head-unit SDK's exception (com.bosch.myspin.serversdk.MySpinException),
 * which is not served.
 */
package com.bosch.myspin.serversdk;

public class MySpinException extends Exception {
    public MySpinException(String message) {
        super(message);
    }
}
