package com.bosch.mip.data;

/**
 * Describes the app to the native communication stack.
 */
public class AppInformation {
}
