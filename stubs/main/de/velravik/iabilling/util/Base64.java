/*
 * Part of the stand-in for the app store billing client (de.velravik.iabilling.util): Base64
 * encoding (standard alphabet, with padding), also used for the road-sign uploads.
 */
package de.velravik.iabilling.util;

public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
