package com.bosch.mip.data;

/**
 * Describes the device to the native communication stack.
 */
public class DeviceInformation {
}
