package com.bosch.mip.data;

/**
 * A set of acceleration samples handed to the native motion input.
 */
public class AccelerationSet {
}
