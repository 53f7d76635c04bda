package com.bosch.mip.data;

/**
 * A set of rotation samples handed to the native motion input.
 */
public class RotationSet {
}
