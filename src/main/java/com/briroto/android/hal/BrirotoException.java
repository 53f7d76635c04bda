/*
 * An unchecked exception carrying only a message, so methods that throw it need no throws clause.
 */
package com.briroto.android.hal;

/**
 * Thrown when the app is set up in a way the SDK cannot work with, such as a missing manifest
 * entry.
 */
public class BrirotoException extends RuntimeException
{
    public BrirotoException(String message)
    {
        super(message);
    }
}
